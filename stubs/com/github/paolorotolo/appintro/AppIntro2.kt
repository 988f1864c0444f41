// Stand-in for AppIntro (com.github.paolorotolo.appintro.AppIntro2): the served AppIntro is built on the old
// support library, so the app's AndroidX fragments don't fit it. An AppCompatActivity showing the added slides
// one at a time, with skip, next and done buttons and a page indicator built in code. Before next or done leave a
// slide that is an ISlidePolicy, isPolicyRespected is asked; if it says no, onUserIllegallyRequestedNextPage is
// called instead. Back returns to the previous slide.
package com.github.paolorotolo.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class AppIntro2 : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = 0
    private var fade = false
    private var skipShown = true
    private lateinit var skip: Button
    private lateinit var next: Button
    private lateinit var done: Button
    private lateinit var indicator: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = savedInstanceState?.getInt(KEY_CURRENT) ?: 0
        skip = Button(this).apply { text = "PULAR"; setOnClickListener { onSkipPressed(slides.getOrNull(current)) } }
        next = Button(this).apply { text = "PRÓXIMO"; setOnClickListener { if (mayLeave()) goTo(current + 1) } }
        done = Button(this).apply { text = "CONCLUIR"; setOnClickListener { if (mayLeave()) onDonePressed(slides.getOrNull(current)) } }
        indicator = TextView(this).apply { gravity = Gravity.CENTER }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(skip)
            addView(indicator, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(next)
            addView(done)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(this@AppIntro2).apply { id = CONTAINER_ID }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        // The subclass adds its slides again after a recreation: drop the ones the fragment manager restored.
        val restored = supportFragmentManager.fragments.filter { it.id == CONTAINER_ID }
        if (restored.isNotEmpty()) {
            supportFragmentManager.beginTransaction().apply { restored.forEach { remove(it) } }.commitNow()
        }
        updateBar()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        supportFragmentManager.beginTransaction().add(CONTAINER_ID, fragment).apply {
            if (slides.size - 1 != current) hide(fragment)
        }.commitNow()
        updateBar()
    }

    fun setFadeAnimation() {
        fade = true
    }

    fun showSkipButton(showButton: Boolean) {
        skipShown = showButton
        updateBar()
    }

    open fun onSkipPressed(currentFragment: Fragment?) {}

    open fun onDonePressed(currentFragment: Fragment?) {}

    private fun mayLeave(): Boolean {
        val slide = slides.getOrNull(current)
        if (slide is ISlidePolicy && !slide.isPolicyRespected()) {
            slide.onUserIllegallyRequestedNextPage()
            return false
        }
        return true
    }

    private fun goTo(index: Int) {
        if (index !in slides.indices || index == current) return
        supportFragmentManager.beginTransaction().apply {
            if (fade) setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            hide(slides[current])
            show(slides[index])
        }.commitNow()
        current = index
        updateBar()
    }

    private fun updateBar() {
        val last = current >= slides.size - 1
        skip.visibility = if (skipShown && !last) View.VISIBLE else View.GONE
        next.visibility = if (last) View.GONE else View.VISIBLE
        done.visibility = if (last) View.VISIBLE else View.GONE
        indicator.text = slides.indices.joinToString(" ") { if (it == current) "●" else "○" }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        if (current > 0) goTo(current - 1) else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT, current)
    }

    private companion object {
        /** A fixed id outside aapt's 0x7f range for the slides' container. */
        const val CONTAINER_ID = 0x0f5a0002
        const val KEY_CURRENT = "appintro.current"
    }
}
