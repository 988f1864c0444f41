// Stand-in for Alerter (com.tapadoo.alerter.Alerter), which no registry serves here: a banner laid over the top of
// the activity's content, hidden after its duration, on a tap or (when enabled) on a sideways swipe.
package com.tapadoo.alerter

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.abs

fun interface OnHideAlertListener {
    fun onHide()
}

/**
 * Unlike the real Alerter, there is no title setter, and setText takes only a String rather than a
 * CharSequence.
 */
class Alerter private constructor(private val activity: Activity) {
    private val density = activity.resources.displayMetrics.density
    private val icon = ImageView(activity).apply { visibility = View.GONE }
    private val text = TextView(activity).apply { setTextColor(Color.WHITE) }
    private val banner = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (16 * density).toInt()
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(Color.DKGRAY)
        addView(icon, LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt()).apply { marginEnd = pad })
        addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    private var duration = 3000L
    private var swipeToDismiss = false
    private var iconPulse = true
    private var pulse: ValueAnimator? = null
    private var onHide: OnHideAlertListener? = null

    companion object {
        @JvmStatic
        fun create(activity: Activity): Alerter = Alerter(activity)
    }

    fun setDuration(milliseconds: Long) = apply { duration = milliseconds }

    fun setText(text: String) = apply { this.text.text = text }

    fun setIcon(iconId: Int) = apply { icon.setImageResource(iconId); icon.visibility = View.VISIBLE }

    fun setBackgroundColorRes(colorResId: Int) = apply { banner.setBackgroundColor(ContextCompat.getColor(activity, colorResId)) }

    fun enableSwipeToDismiss() = apply { swipeToDismiss = true }

    fun enableIconPulse(pulse: Boolean) = apply { iconPulse = pulse }

    fun setOnHideListener(listener: OnHideAlertListener) = apply { onHide = listener }

    /**
     * Unlike the real show, the banner appears without a slide-in animation, is added to the
     * content view rather than the window's decor view, and nothing is returned.
     */
    fun show() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        content.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner.elevation = 8 * density
        banner.setOnClickListener { hide() }
        if (swipeToDismiss) {
            var downX = 0f
            banner.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> downX = event.rawX
                    MotionEvent.ACTION_MOVE -> v.translationX = event.rawX - downX
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        if (abs(event.rawX - downX) > v.width / 3) { hide(); return@setOnTouchListener true } else v.translationX = 0f
                }
                false
            }
        }
        if (iconPulse && icon.visibility == View.VISIBLE) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(
                icon, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f, 1f)
            ).apply { this.duration = 1000; repeatCount = ValueAnimator.INFINITE; start() }
        }
        Handler(Looper.getMainLooper()).postDelayed({ hide() }, duration)
    }

    /**
     * Removes the banner at once, with no slide-out animation as in the real Alerter.
     */
    private fun hide() {
        val parent = banner.parent as? ViewGroup ?: return
        parent.removeView(banner)
        pulse?.cancel()
        onHide?.onHide()
    }
}
