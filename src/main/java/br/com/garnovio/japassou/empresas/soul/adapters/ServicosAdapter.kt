/*
 * Shows a list of Service items as filter rows in a RecyclerView and calls the listener with the
 * tapped item. Each row gets its size from the current company's height and width, converted with
 * dp(), and shows the item's text in the filter text colour. find takes a Service serialized as
 * JSON and returns the index of the first equal item in the list.
 */
package br.com.garnovio.japassou.empresas.soul.adapters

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
import br.com.garnovio.japassou.models.backend.Service

import kotlinx.serialization.decodeFromString

class ServicosAdapter(private var list: List<Service>, var listener:(item: Service) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    /**
     * An empty string decodes to null, which no list item equals, so find returns -1 after
     * visiting every item. Otherwise items are compared with Service's ==.
     */
    override fun find(obj: String): Int {

        val find = if(obj.isEmpty()) null else json.decodeFromString<Service?>(obj)

        // Positions are assigned to each item visited until the match is found
        list.forEachIndexed { index, serv ->
            serv.position = index
            if(serv == find) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Service, position: Int){
            // The container's height and width are set again on every bind, so recycled rows
            // always get the current company's size.
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
            itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.soulColorFilterText.asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.soulColorFilterText.asColor())
            // The id text is cleared so that a recycled row never keeps an old value.
            itemView.findViewById<TextView>(R.id.filteritem_id).text = ""
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                // The bind-time position is written to the item before the listener runs, so the
                // callback can read the row index.
                item.position = position
                listener.invoke(item)
            }
        }
    }
}
