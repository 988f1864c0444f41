/*
 * Rebuilds the user's alarms on a background task whenever the service is started. It fetches
 * alarms only while the network is connected, then clears, schedules and updates them, in that
 * order.
 */
package br.com.garnovio.japassou.services

import android.app.IntentService
import android.content.Intent

import br.com.garnovio.japassou.app.App

import androidx.legacy.content.WakefulBroadcastReceiver

import com.blankj.utilcode.util.NetworkUtils

import org.jetbrains.anko.doAsync

class AlarmScheduleService : IntentService("AlarmScheduleService") {
    override fun onHandleIntent(intent: Intent?) {
        val app = App()

        doAsync {
            try {
                if (NetworkUtils.isConnected()) app.user.alarmsRetrieve()

                app.user.alarmsClear(true)
                app.user.alarmsSchedule()
                app.user.alarmsUpdate()
            } finally {
                // This sits in finally so the wake lock held by the starting
                // WakefulBroadcastReceiver is released even if an alarm step throws.
                WakefulBroadcastReceiver.completeWakefulIntent(intent)
            }
        }
    }
}
