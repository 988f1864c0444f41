/*
 * Shows a list of Line items as filter cells in a RecyclerView and hands the tapped Line to the
 * listener given at construction. onBindViewHolder passes each Line and its index to
 * ItemViewHolder.bind, which sizes, colours and fills the cell. The click handler writes that
 * index into the item's position before calling the listener. find turns a JSON-encoded Line back
 * into its index and also rewrites positions.
 */
package br.com.garnovio.japassou.empresas.viamao.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: List<Line>, var listener: (Line) -> Unit) :
        Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Returns the index of the first Line equal to the decoded one, or -1. With three items and a
     * match at index 1, positions 0 and 1 are written and 1 is returned, leaving the third
     * untouched. An empty string gives null, which matches nothing, so every position is rewritten
     * and -1 comes back. Malformed JSON makes decodeFromString throw, and nothing here catches it.
     */
    override fun find(obj: String): Int {
        val data: Line? = when {
            obj != "" -> json.decodeFromString(obj)
            else -> null
        }
        // Refreshes each item's position while searching
        for (i in list.indices) {
            list[i].position = i
            if (list[i] == data)
                return i
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) = with(itemView) {
            // Every cell takes the current company's height and width, passed through dp(), so all
            // cells share one size.
            itemView.filteritem_container.layoutParams.height = App.invoke().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App.invoke().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.viamaoColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.viamaoColorFilterText.asColor())
            // Without an id only the text shows; otherwise id and text are joined by <br> and
            // parsed as HTML so they appear on two lines.
            itemView.filteritem_description.text = if (item.id == "") item.text else "${item.id}<br>${item.text}".asHtml()
            itemView.filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }
        }
    }
}
