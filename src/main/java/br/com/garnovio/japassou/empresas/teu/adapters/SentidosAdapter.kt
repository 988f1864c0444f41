/*
 * Shows a list of Parada items as tappable filter cells in a RecyclerView, with cod as the id and
 * sent as the description. onCreateViewHolder inflates filter_item, and onBindViewHolder hands
 * each item and its index to ItemViewHolder.bind, which sizes, colours, fills and wires the cell.
 * A tap stores the index in the item's position and then calls listener. find decodes a Parada
 * from JSON and returns its index, setting position fields while it scans.
 */
package br.com.garnovio.japassou.empresas.teu.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.teu.models.Parada
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class SentidosAdapter (

    private var list: List<Parada>,
    var listener: (Parada) -> Unit

) : Adapter<ViewHolder>() {

    inner class ItemViewHolder(v: View) : ViewHolder(v) {

        fun bind(item: Parada, position: Int) {

            // Size is read from App().currentCompany on each bind, overriding the layout's
            // dimensions.
            itemView.filteritem_container.layoutParams.height = dp(App().currentCompany.height)
            itemView.filteritem_container.layoutParams.width  = dp(App().currentCompany.width )
            itemView.filteritem_id         .setTextColor(asColor(R.color.teuColorFilterText))
            itemView.filteritem_description.setTextColor(asColor(R.color.teuColorFilterText))

            // cod is shown through toString and sent as plain text, with none of the dash
            // splitting or asHtml handling that ProximasAdapter applies.
            itemView.filteritem_id.text = item.cod.toString()
            itemView.filteritem_description.text = item.sent

            itemView.filteritem_container.setOnClickListener {
                // The index is the one captured when this cell was bound, not looked up at tap
                // time.
                item.position = position
                listener(item)
            }

        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    override fun find(obj: String): Int {
        // Empty input becomes null, which no non-null Parada equals, so every element is
        // renumbered and -1 is returned.
        val item = if (obj == "") null else json.decodeFromString<Parada?>(obj)
        // Scanning stops at the first equal element; later elements keep whatever position they
        // had before.
        list.forEachIndexed { i, parada ->
            parada.position = i
            if (parada == item) return@find i
        }

        return -1
    }
}
