/*
 * Shows a list of Service items in a RecyclerView, one filter_item row each, and reports taps
 * through listener. bind sizes each row from the current company's height and width, colors and
 * fills two labels with value and text, and on tap writes the row index into the item before
 * calling listener. find decodes a JSON Service and returns the index of the first equal element,
 * or -1.
 */
package br.com.garnovio.japassou.empresas.vicasa.adapters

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

class ServicosAdapter(private var list: List<Service>, var listener: (Service) -> Unit) :
    Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(
            parent.inflate(R.layout.filter_item)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each element visited gets its index written into position before the comparison, so a match
     * at index 2 renumbers only elements 0 to 2. An empty obj decodes nothing, and no element of
     * this non-null list equals null, so every position is renumbered and -1 is returned.
     */
    override fun find(obj: String): Int {
        var preservedItem: Service? = null
        if(obj != "")
            preservedItem = json.decodeFromString<Service?>(obj)
        list.forEachIndexed { index, it ->
            it.position = index
            if (it == preservedItem)
                return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Every row bound here gets the current company's height and width, passed through dp().
         */
        fun bind(item: Service, position: Int) = with(itemView) {
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height =
                App.invoke().currentCompany.height.dp()
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width =
                App.invoke().currentCompany.width.dp()

            findViewById<TextView>(R.id.filteritem_id).setTextColor(
                R.color.vicasaColorFilterText.asColor()
            )

            findViewById<TextView>(R.id.filteritem_description).setTextColor(
                R.color.vicasaColorFilterText.asColor()
            )

            findViewById<TextView>(R.id.filteritem_id).text = item.value
            findViewById<TextView>(R.id.filteritem_description).text = item.text
            // The bound row index is stored on the item before notifying, so listener receives it
            // along with the Service.
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                item.position = position
                listener(item)
            }
        }

    }
}
