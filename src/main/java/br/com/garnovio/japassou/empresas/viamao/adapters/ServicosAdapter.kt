/*
 * Lists Service items as filter cells in a RecyclerView and reports a tapped Service to the
 * listener, with its list index stored in position. Each bind sets the cell's size from the
 * current company and sets the text colour. It leaves the id field blank and shows the service
 * text as plain text. find maps a JSON-encoded Service to its index, writing positions as it
 * scans.
 */
package br.com.garnovio.japassou.empresas.viamao.adapters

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
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class ServicosAdapter(private var list: List<Service>, var listener: (Service) -> Unit) :
        Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Scans in order and stops at the first Service equal to the decoded value, so only items up
     * to the match get their position set. For example, a match at index 0 writes one position and
     * returns 0. An empty string decodes to null, never matches, and ends with -1 after all
     * positions are set.
     */
    override fun find(obj: String): Int {
        val data: Service? = when {
            obj != "" -> json.decodeFromString(obj)
            else -> null
        }
        // Refreshes each item's position while searching
        for (i in list.indices) {
            list[i].position = i
            if (list[i] == data)
                return i
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Service, position: Int) = with(itemView) {
            itemView.filteritem_container.layoutParams.height = App.invoke().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App.invoke().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.viamaoColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.viamaoColorFilterText.asColor())
            // Cleared on every bind so a recycled cell never keeps an id shown for an earlier
            // item.
            itemView.filteritem_id.text = ""
            itemView.filteritem_description.text = item.text
            itemView.filteritem_container.setOnClickListener {
                // The bound index is saved on the item so the listener receives it together with
                // the Service.
                item.position = position
                listener(item)
            }
        }
    }
}
