package br.com.garnovio.japassou.views

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounded-rectangle outline of a view (corner radius in px), moved down by offset px, so the
 * elevation shadow falls below the view.
 */
class OutlineProvider(private val radius: Float, private val offset: Int) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, offset, view.width, view.height + offset, radius)
    }
}
