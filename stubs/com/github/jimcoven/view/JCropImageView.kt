// Stand-in for JCropImageView (com.github.jimcoven.view.JCropImageView), which no registry serves here: an
// ImageView that crops its image to fill the view (centre crop) unless the layout sets a scaleType.
package com.github.jimcoven.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class JCropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    init {
        if (attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
            scaleType = ScaleType.CENTER_CROP
        }
    }
}
