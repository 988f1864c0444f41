package br.com.garnovio.japassou.models

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import br.com.garnovio.japassou.broadcasts.AlarmReceiver
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.toJson

/**
 * A departure alert, kept with Gson in the settings and in Firebase under its schedule id. hour is
 * the departure in epoch milliseconds; the alert goes off 15 minutes before it, on the days
 * flagged "1" in days (seven flags, Sunday first). alarmID is the request code of its
 * PendingIntent.
 */
class AlarmBase {
    var id: String = ""
    var alarmID: Int = -1
    var hour: Long = 0L
    var days: String = "0000000"
    var company: String = ""
    var line: String = ""
    var service: String = ""
    var direction: String = ""

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra("alarm", toJson())
            // From API 23 the exact alarm fires once and AlarmReceiver sets the next day's.
            .putExtra("api23", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        return PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Sets the alarm that sends this alert to AlarmReceiver 15 minutes before hour, every day.
     */
    fun notificationCreate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, hour - 15.min(), pendingIntent(context))
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, hour - 15.min(), AlarmManager.INTERVAL_DAY, pendingIntent(context))
        }
    }

    /**
     * Cancels the alarm set by notificationCreate.
     */
    fun notificationDelete(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = pendingIntent(context)
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }
}
