/*
 * Shows a list of Direction entries as filter tiles, with value as the id and text as the
 * description, and reports taps through listener. bind sizes and colors each tile, then sets a
 * click handler that stamps the bound adapter index into item.position before calling listener, so
 * the receiver learns where the tap came from. find turns a serialized Direction back into an
 * index by decoding it and comparing it with == against each element, setting positions along the
 * way.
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
import br.com.garnovio.japassou.models.backend.Direction

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class SentidosAdapter(
    private var list: List<Direction>,
    var listener: (Direction) -> Unit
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
        // An empty string skips decoding and gives null; since no element equals null, find
        // returns -1.
        val objeto: Direction? = if (obj.isNotEmpty()) json.decodeFromString<Direction?>(obj) else null
        list.forEachIndexed { index, it ->
            it.position = index
            if (it == objeto) {
                return index
            }
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Direction, position: Int) {

            itemView.filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App().currentCompany.width.dp()

            itemView.filteritem_id.setTextColor(R.color.soulColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.soulColorFilterText.asColor())

            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text
            itemView.filteritem_container.setOnClickListener {
                // position is the value captured when this holder was bound, not read at tap time.
                item.position = position
                listener(item)
            }

        }

    }

}
