/*
 * Stores, deletes and loads a user's alarms under users/<user>/alarms/<alarm id> in the Firebase
 * Realtime Database, taking the database root from the app held by the presenter. Writes and
 * deletes go through the Firebase SDK, while loading fetches the REST endpoint with .json appended
 * and parses the text with Gson. Every method reads presenter.app.firebase.ROOT_BASE at call time,
 * so the presenter must already hold its app.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.models.AlarmBase
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.reflect.TypeToken

class AlarmsModel(
    private val presenter: AlarmsPresenter = AlarmsPresenter()
) : BaseModel {

    override var result = ""

    // Firebase methods
    /**
     * Add alarm to firebase database
     */
    fun alarmAdd(user: String?, alarm: AlarmBase) {
        // Each field is a separate setValue call, so the six fields are six independent writes.
        // user is asserted non-null here and a null throws NullPointerException; the lines below
        // reuse the smart-cast value.
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user!!).child("alarms").child(alarm.id).child("company").setValue(alarm.company)
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).child("alarmID").setValue(alarm.alarmID)
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).child("hour").setValue(alarm.hour)
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).child("line").setValue(alarm.line)
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).child("service").setValue(alarm.service)
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).child("days").setValue(alarm.days)
    }

    /**
     * Remove alarm from firebase database
     */
    fun alarmRemove(user: String, alarm: AlarmBase) {
        // Setting the alarm node to null deletes the whole entry with all of its fields.
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE).child("users").child(user).child("alarms").child(alarm.id).setValue(null)
    }

    /**
     * Retrieve alarms from firebase database
     */
    fun alarmRetrieve(user: String): Map<String, AlarmBase> {
        // For example, user u1 gives <root>/users/u1/alarms.json.
        val url = presenter.app.firebase.ROOT_BASE+"/users/$user/alarms.json"
        val site = openUrl(url)

        // The REST endpoint answers with the text null when the path holds no data, which yields
        // an empty map.
        if (site == "null") {
            return mutableMapOf()
        } else {
            val data : Map<String, AlarmBase>
            val gson = App.invoke().gson
            // The anonymous TypeToken keeps the generic Map<String, AlarmBase> type, so Gson
            // builds AlarmBase values keyed by alarm id; the presenter then copies each key into
            // the value's id.
            val type = object : TypeToken<Map<String, AlarmBase>>() {
            }.type
            data = gson.fromJson(site, type)
            return data
        }
    }
}
