// Stand-in for play-services-maps' Marker (see SupportMapFragment.kt): a marker kept by the stand-in
// GoogleMap. showInfoWindow asks the map's InfoWindowAdapter for the window's view, as the real map
// does, and keeps it on the map (GoogleMap.infoWindowView) instead of drawing it.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "no position" }
    var title = options.title
    var snippet = options.snippet
    var icon = options.icon
    var rotation = options.rotation
    var isVisible = true
    var tag: Any? = null

    fun remove() {
        map.markers.remove(this)
        if (map.infoWindowMarker === this) map.infoWindowMarker = null
    }

    fun showInfoWindow() {
        map.infoWindowMarker = this
        map.infoWindowView = map.infoWindowAdapter?.let { it.getInfoWindow(this) ?: it.getInfoContents(this) }
    }
}
