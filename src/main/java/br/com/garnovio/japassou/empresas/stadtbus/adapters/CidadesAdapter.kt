/*
 * Shows a list of City entries in a RecyclerView, using the filter_item layout for each cell. Each
 * cell is sized from the current company's height and width and coloured with the filter text
 * colour. A tap writes the row's position into the City and passes that City to the listener. find
 * goes the other way: it turns a JSON string back into a City and returns its index in the list.
 */
package br.com.garnovio.japassou.empresas.stadtbus.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class CidadesAdapter(private var list: List<City>,
                     var listener: (City) -> Unit)
    : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: City, position: Int) = with(itemView) {

            // A new App instance supplies the company dimensions, which are converted with dp on
            // every bind.
            filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            filteritem_container.layoutParams.width = App().currentCompany.width.dp()
            filteritem_id.setTextColor(R.color.stadtbusColorFilterText.asColor())
            filteritem_description.setTextColor(R.color.stadtbusColorFilterText.asColor())

            filteritem_id.text = item.value
            filteritem_description.text = item.text.tuc()


            // The position is stored on the item itself, so the listener gets the row index along
            // with the City.
            filteritem_container.setOnClickListener {
                item.position = position
                listener.invoke(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item, false)
        return ItemViewHolder(view)
    }


    /**
     * Holders of any other type are skipped by the safe cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }


    override fun getItemCount() = this.list.size


    override fun find(obj: String): Int {

        // An empty string gives a null item. No element of the non-null list can equal null, so
        // the scan then returns -1.
        val item = if (obj == "") null else json.decodeFromString<City?>(obj)

        // Each element visited gets its index as its position, up to and including the match.
        // Elements after the match keep their old position.
        list.forEachIndexed { idx, it ->
            it.position = idx
            // The comparison uses City's equals, and the first equal element wins.
            if (it == item) {
                return idx
            }
        }
        return -1
    }
}
