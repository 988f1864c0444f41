/*
 * Shows a list of Line items as fixed-size filter cells and passes a tapped item to the listener.
 * onCreateViewHolder inflates the cell layout and onBindViewHolder hands each ItemViewHolder its
 * Line and index. Both the click handler and find write position on the shared Line objects, so
 * position reflects the last tap or search rather than a value set once.
 */
package br.com.garnovio.japassou.empresas.feitoria.adapters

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

class LinhasAdapter(private var list : List<Line>, var listener : (Line) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
    inner class ItemViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) {
            // Cell size comes from the current company's height and width run through dp(), and is
            // reapplied on every bind.
            itemView.filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.feitoriaColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.feitoriaColorFilterText.asColor())
            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text.asHtml()
            // Position is stamped onto the Line at click time so the listener learns which row was
            // tapped.
            itemView.filteritem_container.setOnClickListener {item.position = position; listener(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                holder.bind(list[position], position = position)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // Decodes the serialized line and returns its index, numbering each visited item along the way
    override fun find(obj : String) : Int {
        // An empty string yields null, which no list item equals, so the loop numbers every item
        // and ends by returning -1.
        val lineToFind = if (obj == "") null else json.decodeFromString<Line?>(obj)
        for ((index,item) in list.withIndex() ) {
            item.position = index
            // Matching relies on Line's own equality, checked after position has been overwritten.
            if (item == lineToFind)
                return index
        }
        return -1
    }
}
