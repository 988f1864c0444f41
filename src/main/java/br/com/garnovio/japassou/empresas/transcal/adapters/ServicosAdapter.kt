/*
 * Shows a list of Service records as RecyclerView rows inflated from filter_item. Each row shows
 * the item's value and text in the filter text color and is sized from the current company's
 * height and width. Tapping a row writes the row's index into the item's position and passes the
 * item to listener. find maps a JSON-encoded Service back to its index in the list and renumbers
 * positions as it scans.
 */
package br.com.garnovio.japassou.empresas.transcal.adapters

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
    private val list: MutableList<Service>,
    var listener: (Service) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }


    override fun getItemCount() = list.size


    /**
     * Decodes obj and returns the index of the first element equal to it, or -1 if none matches.
     * An empty obj is not parsed and is treated as null instead. The scan stops at the match, so
     * only the elements up to it get their position rewritten. For a match at index 2, elements 0
     * to 2 are renumbered and the rest keep their old values.
     */
    override fun find(obj: String): Int {
        val e = if (obj == "") null else json.decodeFromString<Service?>(obj)
        list.forEachIndexed { i, element ->
            element.position = i
            if (element == e) {
                return i
            }
        }
        return -1
    }


    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Service, position: Int) {

            itemView.apply {


                findViewById<LinearLayout>(R.id.filteritem_container).apply {
                    layoutParams.height = App().currentCompany.height.dp()
                }
                findViewById<LinearLayout>(R.id.filteritem_container).apply {
                    layoutParams.width = App().currentCompany.width.dp()
                }

                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.transcalColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(
                    R.color.transcalColorFilterText.asColor()
                )

                findViewById<TextView>(R.id.filteritem_id).apply {

                        text = item.value

                }


                findViewById<TextView>(R.id.filteritem_description).apply {

                        text = item.text

                }


                // The position was captured when this row was bound, and it is copied onto the
                // item before the listener sees it.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {

                    item.position = position
                    listener(item)


                }

            }
        }
    }


}
