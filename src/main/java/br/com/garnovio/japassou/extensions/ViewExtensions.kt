package br.com.garnovio.japassou.extensions

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * gone false keeps the view's space (INVISIBLE).
 */
fun View.hide(gone: Boolean = true) {
    visibility = if (gone) View.GONE else View.INVISIBLE
}

fun View.showIf(condition: Boolean) {
    if (condition) show() else hide()
}

/**
 * Fades the view in while it moves vertically from `from` to `to` pixels.
 */
fun View.showWithAnimation(duration: Long = 300L, from: Number = 0f, to: Number = 0f) {
    translationY = from.toFloat()
    alpha = 0f
    show()
    animate().setDuration(duration).alpha(1f).translationY(to.toFloat()).setListener(null).start()
}

/**
 * Fades the view out while it moves vertically from `from` to `to` pixels, then hides it.
 */
fun View.hideWithAnimation(duration: Long = 300L, from: Number = 0f, to: Number = 0f) {
    translationY = from.toFloat()
    animate().setDuration(duration).alpha(0f).translationY(to.toFloat()).withEndAction { hide() }.start()
}

/**
 * Makes each of texts a link that runs the span of the same position.
 */
fun TextView.linkfy(texts: List<String>, spans: List<ClickableSpan>) {
    val spannable = SpannableString(text)
    texts.forEachIndexed { i, t ->
        val start = text.toString().indexOf(t)
        if (start >= 0) spannable.setSpan(spans[i], start, start + t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}
