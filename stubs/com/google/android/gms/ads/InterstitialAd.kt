// Stand-in for play-services-ads' InterstitialAd (see MobileAds.kt): keeps its ad unit; no ad ever
// loads, so isLoaded stays false and show is never reached by the app.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded = false

    fun loadAd(adRequest: AdRequest) {
    }

    fun show() {
    }
}
