/*
 * Lists destination City items as filter_item rows whose size comes from the current company's
 * height and width. A row click passes the City, stamped with its row position, to the listener.
 * find turns a JSON City string into the item's index, or -1. Along the way, find records each
 * scanned index in the item's position field.
 */
package br.com.garnovio.japassou.empresas.veppo.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import kotlinx.serialization.decodeFromString

/**
 * Adapter usado para a listagem de destinos.
 */
class DestinosAdapter(private val list: List<City>, var listener: (City) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    /**
     * Equality is City's ==, checked in list order, with position written onto every item up to
     * the match. For [X, Y] and obj encoding Y, it sets X to 0 and Y to 1 and returns 1. With an
     * empty obj, item is null, nothing matches, and every item is renumbered before it returns -1.
     */
    override fun find(obj : String) : Int{
        val index = -1
        var item : City? = if(obj == "") null else json.decodeFromString<City?>(obj)
        list.forEachIndexed { i, empresaItem ->
            empresaItem.position = i
            if(empresaItem == item) return i
        }
        return index
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position],position)
    }

    /**
     * The row count equals the size of the list passed to the constructor.
     */
    override fun getItemCount(): Int = list.size

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: City, position: Int) = with(itemView){
            // The row's layout params are overwritten on each bind with currentCompany's height
            // and width in dp.
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()

            findViewById<TextView>(R.id.filteritem_id).setTextColor(asColor(R.color.veppoColorFilterText))
            findViewById<TextView>(R.id.filteritem_description).setTextColor(asColor(R.color.veppoColorFilterText))

            findViewById<TextView>(R.id.filteritem_id).text = item.value
            findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
            // The click writes the bound position into the item before calling the listener, so
            // the callback can read which row was chosen.
            findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                item.position = position
                listener.invoke(item)
            }
        }
    }
}
