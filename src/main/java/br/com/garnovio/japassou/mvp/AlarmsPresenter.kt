package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.AlarmBase

class AlarmsPresenter : BasePresenter() {
    private var model = AlarmsModel(this)

    /**
     * Method to attach app to presenter
     */
    fun attachApp(app: JPApplication) {
        this.app = app
    }

    /**
     * Add alarm to firebase database
     */
    fun firebaseAdd(user: String?, alarm: AlarmBase) {
        model.alarmAdd(user, alarm)
    }

    /**
     * Remove alarm from firebase database
     */
    fun firebaseRemove(user: String, alarm: AlarmBase) {
        model.alarmRemove(user, alarm)
    }

    /**
     * Retrieve alarms from firebase database
     */
    fun firebaseRetrieve(user: String): MutableMap<String, AlarmBase> {
        val alarms = model.alarmRetrieve(user)

        // alarmAdd never writes the id as a field, so each alarm takes it back from its node key.
        alarms.forEach { alarmBase ->
            alarmBase.value.id = alarmBase.key
        }

        // Callers get a mutable copy of the map.
        return alarms.toMutableMap()
    }
}
