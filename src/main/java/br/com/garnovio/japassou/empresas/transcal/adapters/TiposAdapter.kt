/*
 * Shows a list of Base records as RecyclerView rows using the shared filter_item layout. Each row
 * shows the item's value over its text in the filter text color, sized from the current company's
 * width and height. A tap stamps the bound index on the item's position and calls listener with
 * it. find turns a JSON-encoded Base back into its list index and refreshes positions while
 * searching.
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
import br.com.garnovio.japassou.models.backend.Base

import kotlinx.serialization.decodeFromString

class TiposAdapter(
    private val list: MutableList<Base>,
    var listener: (Base) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }


    override fun getItemCount() = list.size


    /**
     * Returns the index of the first element equal to the decoded obj, or -1 when none matches. An
     * empty obj skips decoding and is compared as null. Every element visited before the match has
     * its position set to its index, and elements after the match are not touched. For example, a
     * match at index 1 renumbers only indices 0 and 1.
     */
    override fun find(obj: String): Int {
        val e = if (obj == "") null else json.decodeFromString<Base?>(obj)
        list.forEachIndexed { i, element ->
            element.position = i
            if (element == e) {
                return i
            }
        }
        return -1
    }


    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Base, position: Int) {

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


                // The listener receives the item with position set to the index this row was bound
                // at.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {

                    item.position = position
                    listener(item)


                }


            }
        }
    }


}
