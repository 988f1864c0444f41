// Stand-in for the AdColony SDK's AdColonyInterstitial (see AdColony.kt): never made, since no
// request is ever filled.
package com.adcolony.sdk

class AdColonyInterstitial internal constructor() {
    fun show() = false
}
