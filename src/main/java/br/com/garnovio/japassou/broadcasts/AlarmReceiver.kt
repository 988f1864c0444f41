package br.com.garnovio.japassou.broadcasts

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Vibrator

import androidx.legacy.content.WakefulBroadcastReceiver

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.h
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.toJson
import br.com.garnovio.japassou.models.AlarmBase
import br.com.garnovio.japassou.services.AlarmNotificationService
import br.com.garnovio.japassou.services.AlarmSoundService

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar

import org.jetbrains.anko.alarmManager

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val app = App()

        // True when the alarm must be rescheduled every 24 hours
        val oneTimeOnly = intent!!.getBooleanExtra("api23", false)

        // Gets the alarm info from the intent
        val gson = Gson()
        val jsonAlarm = intent.getStringExtra("alarm")!!
        val alarm = gson.fromJson<AlarmBase>(jsonAlarm, object : TypeToken<AlarmBase>() {}.type)!!
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus 1 indexes days 0..6; Monday reads days[1].
        if (alarm.days[Calendar.getInstance()[Calendar.DAY_OF_WEEK] - 1] == '1') {
            // Vibrates the phone for 250 milliseconds
            val vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(250)

            // Start sound
            context.startService(Intent(context, AlarmSoundService::class.java))

            // Starts the notification service with a copy of the alarm intent (the intent itself is
            // rescheduled below for AlarmReceiver), holding a wake lock
            val alarmIntent = Intent(intent).setComponent(ComponentName(context.packageName, AlarmNotificationService::class.java.name))
            WakefulBroadcastReceiver.startWakefulService(context, alarmIntent)
        }

        // Moves a repeating alarm to the next day
        if (oneTimeOnly) {
            // Moves the stored time forward by 24.h so the next run is the following day.
            alarm.hour = alarm.hour + 24.h()
            // Written back into the same intent so the next firing reads the moved time.
            intent.putExtra("alarm", alarm.toJson())

            // Reschedules the alarm
            val recurringIntent = PendingIntent.getBroadcast(context, alarm.alarmID, intent,PendingIntent.FLAG_UPDATE_CURRENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Type 0 is RTC_WAKEUP; fires 15.min before the stored time. This call exists only
                // from API 23, so older versions are not rescheduled here.
                context!!.alarmManager.setExactAndAllowWhileIdle(0, (alarm.hour - 15.min()), recurringIntent)
            }

            // Saves the alarm schedule
            app.user
            // Stored under alarm.id, not alarmID.
            app.user.alarms[alarm.id] = alarm
            app.user.alarmsUpdate()
        }
    }
}
