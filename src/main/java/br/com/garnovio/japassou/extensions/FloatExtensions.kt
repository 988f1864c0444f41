/*
 * Converts lengths between px and dp using system display metrics; dp() gives px and px() gives
 * dp.
 */
package br.com.garnovio.japassou.extensions

import android.content.res.Resources
import android.util.DisplayMetrics

fun Float.pxToDp(): Float {
    // With densityDpi 320, 10f becomes 10 / (320 / 160) = 5f.
    return this / (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun Float.dpToPx(): Float {
    return this * (Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)
}

fun Float.dp(): Float {
    return this.dpToPx()
}

fun Float.px(): Float {
    return this.pxToDp()
}
