// Stand-in for play-services-ads' AdRequest (see MobileAds.kt): a request that is never sent.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
