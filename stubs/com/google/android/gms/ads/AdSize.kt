// Stand-in for play-services-ads' AdSize (see MobileAds.kt), with the real banner size.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
