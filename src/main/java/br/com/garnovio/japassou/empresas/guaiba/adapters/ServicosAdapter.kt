/*
 * Shows a list of Service items in a RecyclerView. Each row is inflated from filter_item, sized
 * from the current company's width and height through dp(), and filled with only the description
 * text. Tapping a row writes the bound position into the item and passes the item to listener.
 * find locates a JSON-encoded Service in the list by equality.
 */
package br.com.garnovio.japassou.empresas.guaiba.adapters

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

class ServicosAdapter(
    private var list: List<Service>,
    var listener: ((Service) -> Unit)
) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string becomes null, which no list element can equal, so find walks the whole
        // list and returns -1. Any other string must decode as a Service, or the decoder throws.
        val _obj = if (obj == "") null else json.decodeFromString<Service?>(obj)
        list.forEachIndexed { index, item ->
            item.position = index
            if (item == _obj) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Service, position: Int) {
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height =
                App().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width =
                App().currentCompany.width.dp()
            itemView.findViewById<TextView>(R.id.filteritem_id)
                .setTextColor(R.color.guaibaColorFilterText.asColor())    // Cor do texto do ID
            itemView.findViewById<TextView>(R.id.filteritem_description)
                .setTextColor(R.color.guaibaColorFilterText.asColor())    // Cor do texto da descrição

            // The ID field is blanked on every bind, so a recycled row never shows earlier text
            // there.
            itemView.findViewById<TextView>(R.id.filteritem_id).text = ""  // ID
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text  // Descrição
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                // Uses the position captured when the row was bound, not one looked up at click
                // time.
                item.position = position
                listener(item)
            }
        }
    }

}
