/*
 * Shows a list of Day entries as fixed-size filter tiles in a RecyclerView, labelling each tile by
 * mapping its value code to a day-type word. onCreateViewHolder inflates filter_item,
 * onBindViewHolder hands the item and its index to ItemViewHolder.bind, and a tap on the tile
 * stamps that index into the item before passing it to listener. find works the other way: it
 * decodes a serialized Day and returns its index in list, writing each visited item's position as
 * it scans.
 */
package br.com.garnovio.japassou.empresas.soul.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Day

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class DiasAdapter(
    private var list: List<Day>,
    var listener: (Day) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(holder) {
            is ItemViewHolder -> holder.bind(list[position], position)
        }

    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string gives null, which no list element equals, so the scan runs to the end
        // and returns -1.
        val objeto: Day? = if (obj.isNotEmpty()) json.decodeFromString<Day?>(obj) else null
        list.forEachIndexed { index, it ->
            it.position = index
            if (it == objeto) {
                return index
            }
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Day, position: Int) {

            itemView.filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App().currentCompany.width.dp()

            itemView.filteritem_id.setTextColor(R.color.soulColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.soulColorFilterText.asColor())

            itemView.filteritem_id.text = ""
            itemView.filteritem_description.text =
                when (item.value) {
                    "1" -> "ÚTEIS"
                    "2" -> "SÁBADOS"
                    "3" -> "DOMINGOS"
                    else -> "TODOS"
                }
            itemView.filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }

        }

    }

}
