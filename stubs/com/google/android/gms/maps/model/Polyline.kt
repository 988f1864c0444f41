// Stand-in for play-services-maps' Polyline (see SupportMapFragment.kt): a line kept by the stand-in
// GoogleMap, with the points and style of the options it was added with.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color
    val width = options.width
    val pattern = options.pattern
    val startCap = options.startCap
    val endCap = options.endCap
    val jointType = options.jointType
    var isVisible = true

    fun remove() {
        map.polylines.remove(this)
    }
}
