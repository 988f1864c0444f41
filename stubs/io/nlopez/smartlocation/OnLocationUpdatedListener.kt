// Stand-in for SmartLocation's OnLocationUpdatedListener (see SmartLocation.kt).
package io.nlopez.smartlocation

import android.location.Location

fun interface OnLocationUpdatedListener {
    fun onLocationUpdated(location: Location?)
}
