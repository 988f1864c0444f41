// Stand-in for play-services-maps' OnMapReadyCallback: the real maps renderer needs the Google Play
// services app, which this host lacks (see SupportMapFragment.kt).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
