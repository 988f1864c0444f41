/*
 * Lists Base items as filter cells in a RecyclerView, showing each item's value in the id field
 * and its text in the description. Binding sizes the cell from the current company and colours
 * both texts. A tap records the item's index in position and passes the item to the listener. find
 * decodes a JSON Base and returns where it sits in the list.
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
import br.com.garnovio.japassou.models.backend.Base
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class TiposAdapter(private var list: List<Base>, var listener: (Base) -> Unit) :
        Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Returns the first index whose Base equals the decoded value, or -1 when none does or the
     * string is empty. Each visited item has its index written to position first, so a failed
     * search leaves every item numbered 0 to size minus 1.
     */
    override fun find(obj: String): Int {
        val data: Base? = when {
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
        fun bind(item: Base, position: Int) = with(itemView) {
            // Height and width come from the current company through dp(), so cells of every list
            // here match in size.
            itemView.filteritem_container.layoutParams.height = App.invoke().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App.invoke().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.viamaoColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.viamaoColorFilterText.asColor())
            // Value and text fill the two fields on each bind, replacing whatever a recycled cell
            // showed before.
            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text
            itemView.filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }
        }
    }
}
