// Stand-in for PulseView (com.gigamole.library.PulseView), which no registry serves here: an ImageView whose
// startPulse makes it pulse (grow and fade back, over and over).
package com.gigamole.library

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PulseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var pulse: ObjectAnimator? = null

    fun startPulse() {
        if (pulse?.isStarted == true) return
        pulse = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.3f, 1f),
            PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.3f, 1f),
            PropertyValuesHolder.ofFloat(ALPHA, 1f, 0.5f, 1f)
        ).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    override fun onDetachedFromWindow() {
        pulse?.cancel()
        pulse = null
        super.onDetachedFromWindow()
    }
}
