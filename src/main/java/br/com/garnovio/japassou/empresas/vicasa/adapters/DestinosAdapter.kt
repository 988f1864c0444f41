/*
 * Shows a list of City entries as filter rows in a RecyclerView and reports the tapped city to
 * listener. onCreateViewHolder inflates filter_item for every row, and onBindViewHolder passes the
 * city at each index to ItemViewHolder.bind. bind sizes the row, colours and fills its text, and
 * attaches a click handler. find maps a JSON-encoded City back to its index in list, writing each
 * visited city's position along the way.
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
import br.com.garnovio.japassou.models.backend.City
import kotlinx.serialization.decodeFromString

class DestinosAdapter(private var list: MutableList<City>, var listener: (City) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: City, position: Int) {
            itemView.run {

                val containerView = findViewById<LinearLayout>(R.id.filteritem_container)
                // Row size comes from the current company's height and width as returned by dp, so
                // every row gets the same box.
                containerView.layoutParams.height = dp(App().currentCompany.height)
                containerView.layoutParams.width = dp(App().currentCompany.width)

                findViewById<TextView>(R.id.filteritem_id).setTextColor(asColor(R.color.vicasaColorFilterText))
                findViewById<TextView>(R.id.filteritem_description).setTextColor(asColor(R.color.vicasaColorFilterText))

                // The id field is blanked, so a city row shows only its text.
                findViewById<TextView>(R.id.filteritem_id).text = ""
                findViewById<TextView>(R.id.filteritem_description).text = item.text
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    // The index captured at bind time is stored on the city before the callback,
                    // so the listener can read which row was tapped.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        var position = -1
        // An empty string gives a null model, and no element of the non-null list equals null
        // under ==. The loop then walks the whole list, setting every position, and returns -1.
        val model = if (obj != "") json.decodeFromString<City?>(obj) else null
        // Each visited item gets its index stored until the match is found
        for ((i, element) in list.withIndex()) {
            element.position = i
            if (element == model) {
                position = i
                break
            }
        }
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    /**
     * The safe cast leaves any holder that is not an ItemViewHolder unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size
}
