// Stand-in for the AdColony SDK's AdColonyInterstitialListener (see AdColony.kt).
package com.adcolony.sdk

abstract class AdColonyInterstitialListener {
    abstract fun onRequestFilled(ad: AdColonyInterstitial?)
}
