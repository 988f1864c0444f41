/*
 * Shows a list of City records as RecyclerView rows from the filter_item layout. Each row shows
 * the city's id and, on two lines, its text, in the filter text color, with the row sized from the
 * current company's height and width. Tapping a row records the bound index in the item's position
 * and passes the item to listener. find looks up a JSON-encoded City and returns its list index,
 * renumbering positions along the way.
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
import br.com.garnovio.japassou.models.backend.City

import kotlinx.serialization.decodeFromString

class TrajetosAdapter(
    private val list: MutableList<City>,
    var listener: (City) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }


    override fun getItemCount() = list.size


    /**
     * Decodes obj and returns the index of the first equal element, or -1. An empty obj is
     * compared as null without being parsed. Each element up to and including the match gets its
     * index written into position. For example, with no match in a list of three, all three
     * elements are renumbered 0, 1 and 2.
     */
    override fun find(obj: String): Int {
        val e = if (obj == "") null else json.decodeFromString<City?>(obj)
        list.forEachIndexed { i, element ->
            element.position = i
            if (element == e) {
                return i
            }
        }
        return -1
    }


    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: City, position: Int) {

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

                        text = item.id

                }


                findViewById<TextView>(R.id.filteritem_description).apply {
                    // The text is shown as two lines, split at " - "
                    val parts = item.text.split(" - ")
                        // For "A - B" the row shows "A" above "B". For "A - B - C" only "A" and
                        // "B" are shown, and anything after the second separator is dropped.
                        text = parts[0] + "\n" + parts[1]
                }
                // The item's position is set from the index this row was bound at, then the item
                // goes to the listener.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {

                    item.position = position
                    listener(item)


                }


            }
        }
    }


}
