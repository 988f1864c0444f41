package br.com.garnovio.japassou.views

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet

/**
 * Elapsed-time counter of the progress overlay (main_progress_chronometer): every start() counts
 * again from zero, so it shows how long the current wait has lasted.
 */
class Chronometer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.Chronometer(context, attrs) {

    override fun start() {
        base = SystemClock.elapsedRealtime()
        super.start()
    }
}
