// Stand-in for play-services-ads' MobileAds: ads need Google's ad servers, which no run here may
// reach. Nothing is initialised; no ad ever loads or fills.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
