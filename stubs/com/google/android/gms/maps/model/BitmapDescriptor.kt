// Stand-in for play-services-maps' BitmapDescriptor and BitmapDescriptorFactory (see
// SupportMapFragment.kt): a marker icon is kept as the bitmap it was made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}
