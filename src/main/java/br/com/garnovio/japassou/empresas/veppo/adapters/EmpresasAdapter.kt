/*
 * Turns a list of Base items into tappable filter cells in a RecyclerView and hands a tapped item
 * to the listener. onCreateViewHolder inflates filter_item, and onBindViewHolder passes each item
 * and its index to ItemViewHolder.bind. bind sizes, colours and fills the cell and installs the
 * click handler. Both a tap and find write an index into the items' shared position field.
 */
package br.com.garnovio.japassou.empresas.veppo.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Base

import kotlinx.serialization.decodeFromString

class EmpresasAdapter(private var list: List<Base>, var listener: (Base) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: Base, position: Int) {
            // Size comes from the current company's height and width through dp(). It is reapplied
            // on every bind, so a recycled cell never keeps an earlier size.
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
            itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.veppoColorFilterText.asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.veppoColorFilterText.asColor())
            // The id cell is blanked on each bind, so a recycled view shows no leftover id.
            itemView.findViewById<TextView>(R.id.filteritem_id).text = ""
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).apply {
                // The listener is replaced on every bind, so a recycled view reports the item it
                // now shows.
                setOnClickListener {
                    item.apply { this.position = position }
                    listener.invoke(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }
    // Decodes obj and returns its index in the list, renumbering item positions along the way
    override fun find(obj: String): Int {
        // An empty string becomes null, and no non-null item equals null, so every item is
        // renumbered and -1 is returned. Malformed JSON makes decodeFromString throw out of find.
        val objFound = if (obj == "") null else json.decodeFromString<Base?>(obj)
        list.withIndex().forEach {
            it.value.position = it.index
            // Renumbering stops at the first match: with a hit at index 2, items from index 3 on
            // keep their old position.
            if (it.value == objFound) return it.index
        }
        return -1
    }
}
