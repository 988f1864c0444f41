/*
 * Shows a list of Line entries as filter tiles, each with the line's value in the id field and its
 * text as the description. Views come from filter_item and are sized from App().currentCompany's
 * height and width through dp(). A tap writes the bound index into the item's position before
 * calling listener. find decodes a serialized Line, scans list comparing with ==, numbers each
 * item it visits, and returns the first match's index.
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
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class LinhasAdapter(
    private var list: List<Line>,
    var listener: (Line) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Only ItemViewHolder is handled, which is the only holder type onCreateViewHolder
        // returns.
        when(holder) {
            is ItemViewHolder -> holder.bind(list[position], position)
        }

    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        val objeto: Line? = if (obj.isNotEmpty()) json.decodeFromString<Line?>(obj) else null
        list.forEachIndexed { index, it ->
            it.position = index
            if (it == objeto) {
                return index
            }
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Line, position: Int) {

            itemView.filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App().currentCompany.width.dp()

            itemView.filteritem_id.setTextColor(R.color.soulColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.soulColorFilterText.asColor())

            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text
            itemView.filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }

        }

    }

}
