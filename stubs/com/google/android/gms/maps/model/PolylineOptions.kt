// Stand-in for play-services-maps' PolylineOptions (see SupportMapFragment.kt): keeps the points and
// the style the app sets (real defaults: black, 10 px).
package com.google.android.gms.maps.model

/**
 * Caps default to null here, where the real class gives ButtCap; geodesic, zIndex, clickable are
 * absent.
 */
class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = -0x1000000
        private set
    var width = 10f
        private set
    var pattern: List<PatternItem>? = null
        private set
    var startCap: Cap? = null
        private set
    var endCap: Cap? = null
        private set
    var jointType = JointType.DEFAULT
        private set

    fun add(point: LatLng) = apply { points.add(point) }
    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun pattern(pattern: List<PatternItem>?) = apply { this.pattern = pattern }
    fun startCap(cap: Cap) = apply { startCap = cap }
    fun endCap(cap: Cap) = apply { endCap = cap }
    fun jointType(jointType: Int) = apply { this.jointType = jointType }
}
