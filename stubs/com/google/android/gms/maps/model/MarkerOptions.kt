// Stand-in for play-services-maps' MarkerOptions (see SupportMapFragment.kt): keeps what the app sets.
package com.google.android.gms.maps.model

/**
 * Keeps five options; the real class also sets anchor, alpha, visibility.
 */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var rotation = 0f
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun rotation(rotation: Float) = apply { this.rotation = rotation }
}
