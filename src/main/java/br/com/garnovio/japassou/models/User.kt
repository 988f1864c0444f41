/*
 * Keeps the signed-in user's alarms in a map keyed by alarm id. Every change is mirrored into
 * app.settings, but it is pushed to Firebase through AlarmsPresenter only when the network is
 * connected. Offline edits are therefore stored only locally, while alarmsUpdate re-sends every
 * alarm.
 */
package br.com.garnovio.japassou.models

import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.h
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.mvp.AlarmsPresenter
import com.blankj.utilcode.util.NetworkUtils
import com.google.firebase.auth.FirebaseAuth
import khronos.Dates

class User(var app: JPApplication) {
    var auth = FirebaseAuth.getInstance()
    var alarmsPresenter = AlarmsPresenter()
    var alarms = mutableMapOf<String, AlarmBase>()
    /**
     * Empty when no user is signed in, so Firebase calls then receive an empty uid.
     */
    val uid: String
        get() = auth.uid ?: ""

    init {
        alarmsPresenter.attachApp(app)
    }

    fun alarmAdd(alarm: AlarmBase) {
        alarms[alarm.id] = alarm
        app.settings.alarms = alarms
        if (!NetworkUtils.isConnected()) return
        alarmsPresenter.firebaseAdd(uid, alarm)
    }

    fun alarmDelete(alarm: AlarmBase) {
        alarms.remove(alarm.id)
        app.settings.alarms = alarms
        if (!NetworkUtils.isConnected()) return
        alarmsPresenter.firebaseRemove(uid, alarm)
    }

    fun alarmUpdate(alarm: AlarmBase) {
        // An update is the same as an add: the map entry with the same id is overwritten.
        alarmAdd(alarm)
    }

    fun alarmsSchedule() {
        for (alarm in alarms.values) {
            // Alarms whose time minus min(15) is not after Dates.today.time are moved forward by
            // 24.h() before scheduling.
            if (alarm.hour - min(15) <= Dates.today.time) {
                alarm.hour = alarm.hour + 24.h()
            }
            alarm.notificationCreate(app.baseContext)
        }
    }

    fun alarmsRetrieve() {
        // Fetches only when the local map is empty, so a non-empty local set is never replaced by
        // the remote one.
        if (!alarms.isEmpty()) return
        alarms = alarmsPresenter.firebaseRetrieve(uid)
        app.settings.alarms = alarms
    }

    fun alarmsUpdate() {
        app.settings.alarms = alarms
        if (!NetworkUtils.isConnected()) return
        for (alarm in alarms.values) {
            alarmsPresenter.firebaseAdd(app.settings.uid, alarm)
        }
    }

    /**
     * Removes every notification first and, unless onlyNotifications is set, then deletes each
     * alarm. The alarms are copied into a list because alarmDelete removes entries from the map
     * being looped over.
     */
    fun alarmsClear(onlyNotifications: Boolean = false) {
        var list = mutableListOf<AlarmBase>()
        for (alarm in alarms.values) {
            alarm.notificationDelete(app.baseContext)
            list.add(alarm)
        }
        if (onlyNotifications) return
        for (alarm in list) {
            alarmDelete(alarm)
        }
    }
}
