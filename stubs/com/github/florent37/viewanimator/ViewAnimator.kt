// Stand-in for ViewAnimator (com.github.florent37.viewanimator), which no registry serves here: a chained builder
// over Android's property animators. Every effect named in one chain plays together in one AnimatorSet.
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.Property
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

object ViewAnimator {
    /**
     * This stub takes a single view, while ViewAnimator.animate accepts several views at once.
     */
    fun animate(view: View): AnimationBuilder = AnimationBuilder(view)
}

class AnimationBuilder(private val view: View) {
    private val animators = mutableListOf<Animator>()
    private var duration = 1000L
    private var interpolator: Interpolator? = null
    private var startListener: AnimationListener.Start? = null
    private var stopListener: AnimationListener.Stop? = null

    private fun property(property: Property<View, Float>, vararg values: Float) =
        apply { animators.add(ObjectAnimator.ofFloat(view, property, *values)) }

    fun alpha(vararg alpha: Float) = property(View.ALPHA, *alpha)

    fun translationX(vararg x: Float) = property(View.TRANSLATION_X, *x)

    fun translationY(vararg y: Float) = property(View.TRANSLATION_Y, *y)

    /** Animates the layout height, in pixels. */
    fun height(vararg height: Float) = apply {
        animators.add(ValueAnimator.ofFloat(*height).apply {
            addUpdateListener {
                view.layoutParams.height = (it.animatedValue as Float).toInt()
                view.requestLayout()
            }
        })
    }

    private fun scale(vararg scale: Float) = property(View.SCALE_X, *scale).property(View.SCALE_Y, *scale)

    /** Grows from half size while fading in. */
    fun zoomIn() = scale(0.5f, 1f).alpha(0f, 1f)

    /** Fades in while growing past full size and settling back. */
    fun bounceIn() = scale(0.3f, 1.05f, 0.9f, 1f).alpha(0f, 1f, 1f, 1f)

    /** Shrinks a little, then wiggles while enlarged, and comes back. */
    fun tada() = scale(1f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f)
        .property(View.ROTATION, 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f)

    fun interpolator(interpolator: Interpolator) = apply { this.interpolator = interpolator }

    fun decelerate() = interpolator(DecelerateInterpolator())

    fun accelerate() = interpolator(AccelerateInterpolator())

    fun duration(duration: Long) = apply { this.duration = duration }

    fun onStart(listener: AnimationListener.Start) = apply { startListener = listener }

    fun onStop(listener: AnimationListener.Stop) = apply { stopListener = listener }

    /**
     * This stub returns nothing and has no andAnimate or thenAnimate chaining, unlike
     * ViewAnimator, whose start gives back the running ViewAnimator so that it can be cancelled.
     */
    fun start() {
        AnimatorSet().apply {
            playTogether(animators)
            duration = this@AnimationBuilder.duration
            this@AnimationBuilder.interpolator?.let { interpolator = it }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    startListener?.onStart()
                }

                override fun onAnimationEnd(animation: Animator) {
                    stopListener?.onStop()
                }
            })
            start()
        }
    }
}
