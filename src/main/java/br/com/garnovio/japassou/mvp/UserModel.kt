/*
 * Counts and clears a user's share back-links under users/{userID}/shares in the Firebase database
 * at app.firebase.ROOT_BASE. Counting reads JSON over REST, and clearing uses the Firebase SDK.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.models.Site

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.reflect.TypeToken

class UserModel(private val presenter: UserPresenter) : BaseModel {

    override var result = ""
    private val site: Site = Site()

    fun retrieveSharesCount(userID: String): Int {
        val json = openUrl("${presenter.app.firebase.ROOT_BASE}/users/${userID}/shares.json")
        // An absent node arrives as the text null and counts as zero.
        if (json == "null") return 0

        var shares: MutableMap<String, Any> = mutableMapOf()
        try {
            var type = object : TypeToken<MutableMap<String, MutableMap<String, String>>>() {}.type
            shares = App().gson.fromJson<MutableMap<String, Any>>(json, type)!!
        } catch (e: Exception) {
            // JSON that fails to parse also yields zero instead of an error.
            return 0
        }

        // Each top-level key is one share id, so two back-links give 2.
        return shares.keys.size
    }

    fun cleanShares(userID: String) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(presenter.app.firebase.ROOT_BASE)
                .child("users").child(userID).child("shares").setValue(null)
    }

}
