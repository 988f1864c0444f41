// Stand-in for ElevationImageView (com.qhutch.elevationimageview.ElevationImageView), which no registry serves
// here: an ImageView that casts Android's own elevation shadow from its bounds, even without a background.
package com.qhutch.elevationimageview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewOutlineProvider
import android.widget.ImageView

class ElevationImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    init {
        outlineProvider = ViewOutlineProvider.BOUNDS
    }
}
