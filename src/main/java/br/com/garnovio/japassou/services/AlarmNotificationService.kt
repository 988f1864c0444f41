package br.com.garnovio.japassou.services

import android.app.IntentService
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.legacy.content.WakefulBroadcastReceiver

import br.com.garnovio.japassou.MainActivity3
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asDateString
import br.com.garnovio.japassou.models.AlarmBase
import br.com.garnovio.japassou.util.Consts

import org.jetbrains.anko.notificationManager

/**
 * Posts the notification of an alarm that went off. AlarmReceiver starts it through
 * WakefulBroadcastReceiver.startWakefulService with the alarm's own intent (extra "alarm", the
 * AlarmBase as JSON). Tapping the notification opens MainActivity3 with the alarm-triggered action,
 * which lists the alarms.
 */
class AlarmNotificationService : IntentService("AlarmNotificationService") {

    override fun onHandleIntent(intent: Intent?) {
        val alarm = App().gson.fromJson(intent!!.getStringExtra("alarm"), AlarmBase::class.java)

        val open = Intent(this, MainActivity3::class.java).apply {
            action = Consts.ACTION_ALARM_TRIGGERED
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // One notification per alarm: alarmID is both the request code and the notification id.
        val notification = NotificationCompat.Builder(this, "channel_2000")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(alarm.company)
                .setContentText("${alarm.line} ${alarm.hour.asDateString("HH:mm")}")
                .setContentIntent(PendingIntent.getActivity(this, alarm.alarmID, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build()
        notificationManager.notify(alarm.alarmID, notification)

        // Releases the wake lock AlarmReceiver took for this intent.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
