/*
 * Rebuilds the alarm schedule after the device boots or the app package is replaced. On a
 * background thread it fetches alarms only when a network is connected, clears the current ones,
 * schedules them again and saves the result.
 */
package br.com.garnovio.japassou.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import br.com.garnovio.japassou.app.App

import com.blankj.utilcode.util.NetworkUtils

import org.jetbrains.anko.doAsync

class JPReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when(intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val app = App()
                doAsync {
                    // When offline, no fetch happens, and rescheduling uses the alarms the user
                    // already holds.
                    if (NetworkUtils.isConnected()) {
                        app.user.alarmsRetrieve()
                    }
                    app.user.alarmsClear(true)
                    app.user.alarmsSchedule()
                    app.user.alarmsUpdate()
                }
            }
            else -> Unit
        }
    }
}
