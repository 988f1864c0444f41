/*
 * Shows Base items as filter_item rows, with the same sizing and colors as the Day and Line
 * adapters. The item's text is split on a hyphen and a comma into three HTML lines. A tap stores
 * the row index on the item and then calls the listener. find searches the list for a JSON-encoded
 * Base by equality.
 */
package br.com.garnovio.japassou.empresas.transcal.adapters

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
import br.com.garnovio.japassou.models.backend.Base
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class RuasAdapter(private var list: List<Base>,
                  var listener: (Base) -> Unit)
    : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Base, position: Int) {
            itemView.apply {
                filteritem_container.layoutParams.height = App().currentCompany.height.dp()
                filteritem_container.layoutParams.width = App().currentCompany.width.dp()
                filteritem_id.setTextColor(R.color.transcalColorFilterText.asColor())
                filteritem_description.setTextColor(R.color.transcalColorFilterText.asColor())
                item.apply {
                    filteritem_id.text = value
                    // text is split as "first, second - detail"; shown as second, first, detail
                    val asList = text.split("-")
                    // Example: "A, B - C" splits into ["A, B ", " C"], and the first part, trimmed
                    // to "A, B", gives ["A", " B"].
                    val localidade = asList[0].trim().split(",")
                    // For that example the HTML is a small " B", then A, then a small "C". Only
                    // the hyphen part is trimmed, so the leading space of B remains, and any text
                    // after a second hyphen is dropped.
                    filteritem_description.text = "<small>${localidade[1]}</small><br>${localidade[0]}<br><small>${asList[1].trim()}</small>".asHtml()
                }

                filteritem_container.setOnClickListener {
                    // The position is stored before the listener runs, so the callback sees which
                    // row was tapped.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ItemViewHolder(parent.inflate(R.layout.filter_item))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string means no target, so no element matches. The loop still stamps every
        // position before returning -1.
        val find = if (obj == "") null else json.decodeFromString<Base?>(obj)
        list.forEachIndexed { index, base ->
            base.position = index
            // The first equal element wins; with duplicates, the later copies are never reached or
            // stamped.
            if (base == find)
                return index
        }
        return -1
    }

}
