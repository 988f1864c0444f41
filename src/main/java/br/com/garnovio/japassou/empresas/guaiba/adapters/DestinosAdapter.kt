/*
 * Shows a list of City entries as filter items in a RecyclerView, each with the city's value and
 * its text rendered as HTML, and passes a tapped entry to the listener. onCreateViewHolder
 * inflates filter_item, and onBindViewHolder hands the City at that index to ItemViewHolder.bind.
 * bind sizes and fills the row, then sets its click handler. find maps a JSON-encoded City back to
 * its index in the list, writing each scanned entry's index into its position.
 */
package br.com.garnovio.japassou.empresas.guaiba.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class DestinosAdapter(private var list: List<City>, var listener: (City) -> Unit) :
    Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: City, position: Int) {
            itemView.filteritem_container.layoutParams.height =
                App.invoke().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App.invoke().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.guaibaColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.guaibaColorFilterText.asColor())

            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text.asHtml()

            itemView.filteritem_container.setOnClickListener {
                // Stores the index captured at bind time on the item, so the listener learns where
                // the item sat in the list.
                item.position = position
                listener(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(parent.inflate(R.layout.filter_item))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    override fun find(obj: String): Int {
        // An empty string means no selection. The item stays null, and since no list entry equals
        // null, every entry gets its position written and -1 is returned.
        val item: City? = if (obj == "") null else json.decodeFromString<City?>(obj)
        for ((index, entry) in list.withIndex()) {
            entry.position = index
            if (entry == item) return index
        }
        return -1
    }

}
