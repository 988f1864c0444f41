/*
 * Shows a list of Line items as 110 dp square tiles in a RecyclerView and passes taps to the
 * listener. onCreateViewHolder inflates filter_item, and onBindViewHolder gives the line and its
 * adapter position to ItemViewHolder.bind. bind fills in the id and the HTML description, and its
 * click handler writes the position into the line before calling the listener. find parses a JSON
 * string into a Line and returns the index of the first equal entry, or -1.
 */
package br.com.garnovio.japassou.empresas.leopoldense.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.getJson
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.android.synthetic.main.filter_item.view.*

class LinhasAdapter(private var list: MutableList<Line>, var listener: (Line) -> Unit)
    : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) {
            // The size is set on every bind, so recycled views get the 110 dp square whatever the
            // layout declares.
            itemView.filteritem_container.layoutParams.height = 110.dp()
            itemView.filteritem_container.layoutParams.width = 110.dp()
            itemView.filteritem_id.setTextColor(R.color.leopoldenseColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.leopoldenseColorFilterText.asColor())
            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text.asHtml()
            itemView.filteritem_container.setOnClickListener {
                // The bound position is stored on the item so the listener can tell which tile was
                // tapped.
                item.position = position
                listener(item)
            }
        }
    }

    override fun find(obj: String): Int {
        // An empty argument gives a null target, which no entry equals, so every position is
        // renumbered and -1 is returned.
        val itemFind = if (obj != "")
            obj.getJson<Line>()
        else null

        // Positions are refreshed while searching for the matching line
        list.forEachIndexed { index, item ->
            item.position = index
            // Matching uses Line's equals. For example, a match at index 2 returns 2 and leaves
            // the items after it with their old positions.
            if (item == itemFind) return index
        }
        return -1
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

}
