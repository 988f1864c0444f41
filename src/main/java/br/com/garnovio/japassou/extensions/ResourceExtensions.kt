package br.com.garnovio.japassou.extensions

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import br.com.garnovio.japassou.app.App

/**
 * Colour, drawable and string of a resource id, read through the application.
 */
fun Int.asColor(): Int = ContextCompat.getColor(App(), this)
fun Int.asDrawable(): Drawable? = ContextCompat.getDrawable(App(), this)
fun Int.asString(): String = App().getString(this)
@JvmName("asColorOf") fun asColor(id: Int): Int = id.asColor()
@JvmName("asDrawableOf") fun asDrawable(id: Int): Drawable? = id.asDrawable()
