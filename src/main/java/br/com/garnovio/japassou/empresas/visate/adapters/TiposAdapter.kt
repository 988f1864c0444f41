/*
 * Shows a list of Base items as tappable filter tiles in a RecyclerView, sizing each tile from the
 * current company's height and width. A tap writes the tile's bound index into the item and hands
 * the item to the listener. find decodes a JSON Base and returns the index of the first equal
 * item, or -1 if none matches.
 */
package br.com.garnovio.japassou.empresas.visate.adapters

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

/**
 * The list is private and never reassigned here, so the item count and each bind read the same
 * items.
 */
class TiposAdapter(private var list: List<Base>, var listener: (Base) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Base, position: Int) {
            with(itemView) {
                // Both layoutParams dimensions are set again on every bind, so recycled views take
                // the current company's size after dp conversion.
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp
                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.visateColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.visateColorFilterText.asColor())

                findViewById<TextView>(R.id.filteritem_id).text = item.value
                findViewById<TextView>(R.id.filteritem_description).text = item.text
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    // The position captured at bind time is stored on the item before the listener
                    // runs, so the receiver learns which row was tapped.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        // An empty string becomes null instead of being passed to the JSON decoder.
        val base = if (obj == "")
                        null
                    else
                        json.decodeFromString<Base?>(obj)

        // Each visited item is renumbered up to and including the match: a match at index 2 sets
        // positions 0, 1 and 2 and returns 2, leaving later items unchanged.
        list.forEachIndexed { i, s ->
            s.position = i
            if (s == base)
                return i
        }

        return -1
    }
}
