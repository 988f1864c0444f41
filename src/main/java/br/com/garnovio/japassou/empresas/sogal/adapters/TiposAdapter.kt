/*
 * Shows a list of Base items as fixed-size clickable rows, each with the item's value and text,
 * and passes a tapped item to the listener. Before calling the listener, it records the row index
 * in the item. find decodes a JSON string into a Base and scans the list for an equal element. Row
 * width and height are re-read from the current company on every bind.
 */
package br.com.garnovio.japassou.empresas.sogal.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.decodeFromString

class TiposAdapter(
    private var list: List<Base>, var listener: (Base) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    // Stores each visited item's index as its position until the match is found
    override fun find(obj: String): Int {
        // An empty string gives a null search. The list holds non-null items, so none can equal
        // null: the scan numbers every item and returns -1.
        val search = if (obj == "") null else json.decodeFromString<Base?>(obj)
        for (i: Int in this.list.indices) {
            // The position is written before the comparison, so only items up to the match are
            // renumbered. For a match at index 2, positions 0, 1 and 2 are set and 2 is returned.
            list[i].position = i
            if (list[i] == search) return i
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Base, position: Int) {
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height =
                App.invoke().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width =
                App.invoke().currentCompany.width.dp()

            itemView.findViewById<TextView>(R.id.filteritem_id)
                .setTextColor(R.color.sogalColorFilterText.asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description)
                .setTextColor(R.color.sogalColorFilterText.asColor())

            itemView.findViewById<TextView>(R.id.filteritem_id).text = item.value
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text
            itemView.findViewById<LinearLayout>(R.id.filteritem_container)
                .setOnClickListener {
                    // The listener reads the row index from the item itself, so this assignment
                    // must come before the call.
                    item.position = position
                    listener(item)
                }
        }
    }
}
