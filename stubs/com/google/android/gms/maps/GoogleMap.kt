// Stand-in for play-services-maps' GoogleMap: the real map is drawn by the Google Play services app,
// which this host lacks. This one keeps what the app gives it (markers, polylines, camera, map type,
// padding, flags, info-window adapter and listeners) so that a run can read them, and draws nothing.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val context: Context) {
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    var mapType = MAP_TYPE_NORMAL
    var isTrafficEnabled = false
    var isIndoorEnabled = true
    var isBuildingsEnabled = true
    val uiSettings = UiSettings()
    var padding = listOf(0, 0, 0, 0)
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var infoWindowClickListener: OnInfoWindowClickListener? = null
        private set
    var mapClickListener: OnMapClickListener? = null
        private set

    /** The marker whose info window is open, and the view the adapter made for it. */
    var infoWindowMarker: Marker? = null
        internal set
    var infoWindowView: View? = null
        internal set

    // Like the real map: turning it on needs a location permission.
    var isMyLocationEnabled = false
        set(value) {
            if (value && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { context.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = value
        }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines.add(it) }

    fun clear() {
        markers.clear()
        polylines.clear()
        infoWindowMarker = null
        infoWindowView = null
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.change(cameraPosition)
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = listOf(left, top, right, bottom)
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
