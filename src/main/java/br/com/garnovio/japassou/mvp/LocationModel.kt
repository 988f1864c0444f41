/*
 * Reads and writes location-share records in a Firebase Realtime Database rooted at
 * app.firebase.ROOT_BASE. Reads fetch JSON over the REST path with openUrl, where an absent node
 * comes back as the text null, and writes use the Firebase SDK. A share lives under
 * shares/{company}/{id}, with an index entry under shares/list/{company}/{service}/{id} and a
 * back-link under users/{user}/shares/{id}. Writes return JPResult(5) when offline, JPResult(3,
 * message) on an exception, and JPResult(-1) otherwise.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.extensions.asMillis
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.models.JPResult
import br.com.garnovio.japassou.models.SharedData

import com.blankj.utilcode.util.NetworkUtils
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.reflect.TypeToken

import java.util.Date

class LocationModel(private val presenter: LocationPresenter) : BaseModel {

    override var result = ""

    fun shareExists(sd: SharedData): Boolean {
        val json = openUrl("${presenter.app.firebase.ROOT_BASE}/shares/${sd.company.tlc()}/${sd.id}/direction.json")
        // A share counts as existing only when its direction child is present.
        return !(json == "null")
    }

    fun shareRetrieveNegativeList(sd: SharedData): MutableMap<String, Boolean> {

        if (!NetworkUtils.isConnected()) {
            return mutableMapOf()
        }

        val json = openUrl("${presenter.app.firebase.ROOT_BASE}/shares/${sd.company.tlc()}/${sd.id}/users/${sd.user}/negativates.json")

        if (json == "null")
            return mutableMapOf()
        else {
            val type = object : TypeToken<MutableMap<String, Boolean>>() {}.type
            // The TypeToken keeps the generic map types at runtime, so Gson builds a
            // String-to-Boolean map.
            return App().gson.fromJson<MutableMap<String, Boolean>>(json, type)!!
        }
    }

    fun shareCreate(sd: SharedData): JPResult {

        if (!NetworkUtils.isConnected()) {
            return JPResult(5)
        }

        try {

            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE)

            // Four separate setValue calls write the record, the company/service index entry, and
            // the user's company and service back-links.
            ref.child("shares").child(sd.company.tlc()).child(sd.id).setValue(sd.toFirebase())
            ref.child("shares").child("list").child(sd.company.tlc()).child(sd.service.tlc()).child(sd.id).setValue(true)

            // Back-links store company and service as given, and zumbiExists applies tlc() to the
            // stored company when it reads it.
            ref.child("users").child(sd.user).child("shares").child(sd.id).child("company").setValue(sd.company)
            ref.child("users").child(sd.user).child("shares").child(sd.id).child("service").setValue(sd.service)

        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return JPResult(3, "[EXCEPTION] Problemas ao criar share")
        }

        return JPResult(-1)

    }

    fun shareRemove(sd: SharedData): JPResult {

        if (!NetworkUtils.isConnected()) {
            return JPResult(5)
        }

        try {

            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE)

            // Setting null deletes the record and its index entry, but the users/{user}/shares
            // back-link stays in place, and zumbiExists inspects that back-link.
            ref.child("shares").child(sd.company.tlc()).child(sd.id).setValue(null)
            ref.child("shares").child("list").child(sd.company.tlc()).child(sd.service.tlc()).child(sd.id).setValue(null)

        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return JPResult(3, "[EXCEPTION] Problemas ao remover share")
        }

        return JPResult(-1)

    }

    fun shareUpdate(sd: SharedData, field: String, value: Any): JPResult {

        if (!NetworkUtils.isConnected()) {
            return JPResult(5)
        }

        try {

            // Only the named field under this user's entry inside the share is overwritten, and
            // its other fields keep their values.
            FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE)
                    .child("shares").child(sd.company.tlc()).child(sd.id).child("users").child(sd.user).child(field).setValue(value)

        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            return JPResult(3, "[EXCEPTION] Problemas ao atualizar share")
        }

        return JPResult(-1)

    }

    fun zumbiExists(sd: SharedData): Boolean {

        // Starts from the user's back-link, because it holds the company needed to locate the
        // share record.
        val json = openUrl("${presenter.app.firebase.ROOT_BASE}/users/${sd.user}/shares/${sd.id}.json")
        if (json == "null") return false

        val type = object : TypeToken<MutableMap<String, String>>() {}.type
        val map: MutableMap<String, String> = App().gson.fromJson<MutableMap<String, String>>(json, type)!!

        val json2 = openUrl("${presenter.app.firebase.ROOT_BASE}/shares/${map["company"]!!.tlc()}/${sd.id}/timeout.json")

        if (json2 == "null") return false

        // Returns true only when the current time is past the stored timeout plus 60.sec(). toLong
        // throws if the timeout text is not a plain integer.
        return Date().asMillis() > json2.toLong() + 60.sec()

    }
}
