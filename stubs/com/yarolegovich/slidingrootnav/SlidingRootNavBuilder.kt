// Stand-in for SlidingRootNav (com.yarolegovich.slidingrootnav.SlidingRootNavBuilder), which no registry serves
// here. inject() puts the menu layout behind the activity's content view; opening the menu moves the content
// aside (shifted right, scaled, raised, shifted down) and closing moves it back. The toolbar's navigation button
// and a tap on the moved content toggle it; with a saved state the open menu stays open after recreation.
package com.yarolegovich.slidingrootnav

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar

class SlidingRootNavBuilder(private val activity: Activity) {
    private var menuLayout = 0
    private var toolbar: Toolbar? = null
    private var savedState: Bundle? = null
    private var dragDistance = 180
    private var rootViewScale = 0.65f
    private var rootViewElevation = 8
    private var rootViewYTranslation = 0

    fun withMenuLayout(layoutResource: Int) = apply { menuLayout = layoutResource }
    fun withToolbarMenuToggle(toolbar: Toolbar) = apply { this.toolbar = toolbar }
    fun withSavedState(state: Bundle?) = apply { savedState = state }
    /** In dp. */
    fun withDragDistance(dp: Int) = apply { dragDistance = dp }
    fun withRootViewScale(scale: Float) = apply { rootViewScale = scale }
    /** In dp. */
    fun withRootViewElevation(elevation: Int) = apply { rootViewElevation = elevation }
    /** In dp. */
    fun withRootViewYTranslation(translation: Int) = apply { rootViewYTranslation = translation }

    fun inject(): SlidingRootNav {
        val contentParent = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = contentParent.getChildAt(0)
        contentParent.removeView(root)
        val density = activity.resources.displayMetrics.density
        val layout = SlidingRootNavLayout(
            activity, root, dragDistance * density, rootViewScale, rootViewElevation * density,
            rootViewYTranslation * density, savedState != null
        )
        layout.addView(LayoutInflater.from(activity).inflate(menuLayout, layout, false))
        layout.addView(root)
        contentParent.addView(layout)
        toolbar?.let { bar ->
            layout.arrow = DrawerArrowDrawable(activity).also { bar.navigationIcon = it }
            bar.setNavigationOnClickListener { if (layout.isMenuOpened) layout.closeMenu(true) else layout.openMenu(true) }
        }
        return layout
    }
}

private class SlidingRootNavLayout(
    context: Context,
    private val root: View,
    private val distance: Float,
    private val scale: Float,
    private val elevation: Float,
    private val yTranslation: Float,
    private val restoreState: Boolean
) : FrameLayout(context), SlidingRootNav {
    override var isMenuOpened = false
        private set

    /** The toolbar's menu icon, turned into an arrow while the menu is open. */
    var arrow: DrawerArrowDrawable? = null

    init {
        id = LAYOUT_ID
    }

    override fun openMenu(animated: Boolean) = move(true, animated)

    override fun closeMenu(animated: Boolean) = move(false, animated)

    private fun move(open: Boolean, animated: Boolean) {
        isMenuOpened = open
        arrow?.progress = if (open) 1f else 0f
        root.animate().cancel()
        root.animate()
            .translationX(if (open) distance else 0f)
            .translationY(if (open) yTranslation else 0f)
            .scaleX(if (open) scale else 1f)
            .scaleY(if (open) scale else 1f)
            .translationZ(if (open) elevation else 0f)
            .setDuration(if (animated) 300 else 0)
            .start()
    }

    /** A tap on the moved content closes the menu instead of reaching the content. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isMenuOpened && ev.action == MotionEvent.ACTION_DOWN) {
            val rect = android.graphics.Rect()
            root.getHitRect(rect)
            if (rect.contains(ev.x.toInt(), ev.y.toInt())) {
                closeMenu(true)
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable(KEY_SUPER, super.onSaveInstanceState())
        putBoolean(KEY_OPENED, isMenuOpened)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as? Bundle
        @Suppress("DEPRECATION")
        super.onRestoreInstanceState(bundle?.getParcelable(KEY_SUPER))
        if (restoreState && bundle?.getBoolean(KEY_OPENED) == true) openMenu(false)
    }

    companion object {
        /** A fixed id outside aapt's 0x7f range, so the view's state is saved and found again. */
        const val LAYOUT_ID = 0x0f5a0001
        const val KEY_SUPER = "slidingrootnav.super"
        const val KEY_OPENED = "slidingrootnav.opened"
    }
}
