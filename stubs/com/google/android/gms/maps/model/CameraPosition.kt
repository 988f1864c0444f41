// Stand-in for play-services-maps' CameraPosition (see SupportMapFragment.kt), with the real public
// fields target/zoom/tilt/bearing.
package com.google.android.gms.maps.model

/**
 * Builder lacks the real bearing setter, so bearing stays 0.
 */
data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float, @JvmField val tilt: Float, @JvmField val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f

        fun target(location: LatLng) = apply { target = location }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun build() = CameraPosition(target, zoom, tilt, 0f)
    }
}
