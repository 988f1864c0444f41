/*
 * Shows City entries as filter cells in a RecyclerView, with the city's value in the id cell and
 * its HTML text in the description. Each bind reapplies size and colour and replaces the click
 * handler. A tap stamps the bound index into the city's position before calling the listener. find
 * decodes a JSON City and locates it in the list by equality.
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
import br.com.garnovio.japassou.models.backend.City

import kotlinx.serialization.decodeFromString

/**
 * RecyclerView adapter para ser utilizado no filtro de origens
 */
class OrigensAdapter(private var list: List<City>, var listener: (City) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: City, position: Int) {
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
            itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.veppoColorFilterText.asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.veppoColorFilterText.asColor())
            // The id cell shows the city's value, unlike the other filter adapters, which leave it
            // blank or repeat the text.
            itemView.findViewById<TextView>(R.id.filteritem_id).text = item.value
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).apply {
                setOnClickListener {
                    // The index captured at bind time is written into the item, so the listener
                    // can tell where the tap came from.
                    item.apply { this.position = position }
                    listener.invoke(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }
    // Decodes obj and returns its index in the list, renumbering item positions along the way
    override fun find(obj: String): Int {
        // "" yields null, which matches no list entry, so the loop renumbers every city and then
        // returns -1. Invalid JSON throws from decodeFromString.
        val objFound = if (obj == "") null else json.decodeFromString<City?>(obj)
        list.withIndex().forEach {
            it.value.position = it.index
            // Because this returns on the first equal City, entries after the match keep their
            // previous position value.
            if (it.value == objFound) return it.index
        }
        return  -1
    }
    /**
     * onCreateViewHolder only ever creates ItemViewHolder, so the safe cast matches every holder
     * this adapter makes.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
