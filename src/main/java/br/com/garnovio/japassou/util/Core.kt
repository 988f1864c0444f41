package br.com.garnovio.japassou.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Static helpers kept since the Java days: the application context and map marker icons.
 */
object Core {
    private lateinit var ctx: Context

    fun setContext(context: Context) {
        ctx = context
    }

    /**
     * Draws the drawable into a bitmap for a map marker; size gives its width and height in
     * pixels, otherwise the drawable's own size is used.
     */
    fun getImageFromDrawable(drawable: Drawable, size: Int = -1): BitmapDescriptor {
        val width = if (size > 0) size else drawable.intrinsicWidth
        val height = if (size > 0) size else drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
