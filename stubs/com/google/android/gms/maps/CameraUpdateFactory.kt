// Stand-in for play-services-maps' CameraUpdateFactory and CameraUpdate (see SupportMapFragment.kt):
// each update is a change of the map's CameraPosition; newLatLngBounds fits the bounds into the
// given size in Web Mercator pixels (256 per tile), as the real one does.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.tan

class CameraUpdate internal constructor(internal val change: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { it.copy(zoom = zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { it.copy(target = latLng, zoom = zoom) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate {
        fun y(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
        val lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude).let { s -> if (s < 0) s + 360 else s } / 360
        val latSpan = (y(bounds.northeast.latitude) - y(bounds.southwest.latitude)) / (2 * PI)
        val zoom = minOf(log2((width - 2 * padding) / 256.0 / lngSpan), log2((height - 2 * padding) / 256.0 / latSpan))
        CameraPosition(bounds.center, zoom.coerceIn(2.0, 21.0).toFloat(), 0f, 0f)
    }
}
