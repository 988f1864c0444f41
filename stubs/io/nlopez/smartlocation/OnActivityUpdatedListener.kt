// Stand-in for SmartLocation's OnActivityUpdatedListener (see SmartLocation.kt), with the served
// play-services-location DetectedActivity.
package io.nlopez.smartlocation

import com.google.android.gms.location.DetectedActivity

fun interface OnActivityUpdatedListener {
    fun onActivityUpdated(detectedActivity: DetectedActivity?)
}
