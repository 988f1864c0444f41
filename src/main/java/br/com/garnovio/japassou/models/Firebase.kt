package br.com.garnovio.japassou.models

import android.content.Context
import br.com.garnovio.japassou.R

/**
 * Addresses of the Firebase Realtime Database documents the app reads over REST, all below the
 * root named by the firebase_root string resource, plus the settings read from settings.json.
 */
class Firebase(context: Context) {
    private val root = context.getString(R.string.firebase_root)

    val ROOT_BASE = root
    val ROOT_BASE_HISTORY = "$root/history.json"
    val ROOT_DONATION = "$root/donation.json"
    val ROOT_ACCESS = "$root/access.json"
    val ROOT_API_URLS = "$root/urls.json"
    val ROOT_PRIVACY = "$root/privacy.json"
    val ROOT_TERMS = "$root/terms.json"

    var settings = FirebaseSettings()
}
