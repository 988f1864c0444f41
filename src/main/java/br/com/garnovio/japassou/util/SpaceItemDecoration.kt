package br.com.garnovio.japassou.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.extensions.dp

/**
 * Leaves the given space, in dp, left, above, right and below every item.
 */
class SpaceItemDecoration(
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val bottom: Float
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(left.dp().toInt(), top.dp().toInt(), right.dp().toInt(), bottom.dp().toInt())
    }
}
