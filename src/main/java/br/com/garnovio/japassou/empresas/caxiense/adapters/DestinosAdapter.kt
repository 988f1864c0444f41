/*
 * Shows a list of City entries as fixed-size rows built from the filter_item layout, and hands a
 * tapped City to the listener callback. Row size comes from the current company in App, converted
 * with dp(), and both texts get the same filter color. find turns a JSON-encoded City, or an empty
 * string, into a row index, writing each visited entry's index into its position field.
 */
package br.com.garnovio.japassou.empresas.caxiense.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView.ViewHolder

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

class DestinosAdapter(private var list: List<City>,
                      var listener: ((City) -> Unit)):
        Adapter<ViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        // Every view type gets the same row layout, since viewType is ignored.
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    inner class ItemViewHolder(view: View): ViewHolder(view)
    {
        /**
         * The click handler writes the bound adapter position into the City before passing it on,
         * so the listener receives the City with its row index set; that index is the one captured
         * at bind time.
         */
        fun bind(item: City, position: Int)
        {
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height =
                    App.invoke().currentCompany.height.dp()

            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width =
                    App.invoke().currentCompany.width.dp()

            itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.caxienseColorFilterText
                                                                                     .asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.caxienseColorFilterText
                                                                                              .asColor())

            itemView.findViewById<TextView>(R.id.filteritem_id).text = item.value
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()

            itemView.findViewById<LinearLayout>(R.id.filteritem_container)
                    .setOnClickListener {
                        item.position = position; listener(item)
                    }
        }
    }

    override fun find(obj: String): Int
    {
        // An empty string maps to null instead of being parsed; because list holds only non-null
        // City values, a null item matches nothing and find returns -1.
        val item = when (obj)
        {
            "" -> null
            else -> json.decodeFromString<City?>(obj)
        }

        // Positions are set only up to the match, because the loop returns early: a match at index
        // 2 leaves later entries untouched.
        list.forEachIndexed { index, city ->
            city.position = index
            if (city == item) return index
        }

        return -1
    }
}
