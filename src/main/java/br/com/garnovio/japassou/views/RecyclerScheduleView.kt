package br.com.garnovio.japassou.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The vertical list of departures of the times screens (*_times_horario_list).
 */
class RecyclerScheduleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * Scrolls smoothly until the row at position (for example the next departure) is on screen.
     */
    fun smoothScrollTo(position: Int) = smoothScrollToPosition(position)
}
