// Stand-in for SmartLocation's OnReverseGeocodingListener (see SmartLocation.kt).
package io.nlopez.smartlocation

import android.location.Address
import android.location.Location

fun interface OnReverseGeocodingListener {
    fun onAddressResolved(original: Location?, results: List<Address>?)
}
