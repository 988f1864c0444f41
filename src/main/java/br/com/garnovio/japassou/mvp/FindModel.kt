/*
 * Reads and writes share records in Firebase under shares/<company tlc>/<id>, using the root URL
 * held by the presenter's app. Reads fetch JSON over REST and parse it with Gson. Writes go
 * through the Realtime Database SDK.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.models.FoundData
import br.com.garnovio.japassou.models.SharedData
import com.google.firebase.database.FirebaseDatabase

class FindModel(private val presenter: FindPresenter) : BaseModel {
    override var result = ""

    fun shareRetrieve(sd: SharedData): FoundData? {
        // The REST API returns the literal text null for a missing path. Starting from that value
        // means a failure and an absent share both give null.
        var json = "null"
        try {
            val url = "${presenter.app.firebase.ROOT_BASE}/shares/${sd.company.tlc()}/${sd.id}.json"
            json = url.openUrl()
        } catch (e: Exception) {
            // a failed request is treated like a missing share
        }
        return if (json == "null") null else App().gson.fromJson(json, FoundData::class.java)
    }

    fun shareUpdateNegative(sd: SharedData, field: String, value: Any) {
        // Sets the value at shares/<tlc>/<id>/users/<field>/negativates/<user>, replacing whatever
        // was stored there.
        FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(presenter.app.firebase.ROOT_BASE)
                .child("shares").child(sd.company.tlc()).child(sd.id)
                .child("users").child(field)
                .child("negativates").child(sd.user).setValue(value)
    }
}
