// Stand-in for the AdColony SDK (com.adcolony:sdk, not served): ads need AdColony's servers, which no
// run here may reach. Configuring succeeds; an interstitial request is never filled, so the
// listener's onRequestFilled is never called.
package com.adcolony.sdk

import android.app.Application

object AdColony {
    @JvmStatic
    fun configure(app: Application, appId: String, vararg zoneIds: String) = true

    @JvmStatic
    fun requestInterstitial(zoneId: String, listener: AdColonyInterstitialListener) = true
}
