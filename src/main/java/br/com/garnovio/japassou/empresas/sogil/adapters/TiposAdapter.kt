/*
 * Presents a list of Base entries as filter_item rows, where only the description is filled, with
 * the entry's text rendered as HTML. The row container is sized from the current company's width
 * and height, and both text views get the filter text color. A click stamps the bind-time position
 * onto the entry and passes it to the listener. find turns a JSON string into a Base and returns
 * the index of the first equal entry, or -1 when none matches.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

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
import br.com.garnovio.japassou.models.backend.Base

import kotlinx.serialization.decodeFromString

class TiposAdapter(private var list: List<Base>, var listener:(Base) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    /**
     * A position outside the list would throw from list[position]. The list size reported by
     * getItemCount is what keeps it in range.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Base, position: Int) {
            this.itemView.run {
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
                // The id view is colored here, but this bind never assigns its text.
                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).text = ""
                // The description receives the HTML-converted text, which replaces the empty
                // string set just before it.
                findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
                // Position is written back onto the shared Base object, so whatever later reads
                // item.position sees the last clicked row index.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        // A non-empty string that is not valid JSON for Base makes decodeFromString throw before
        // any position is touched.
        val model: Base? = if (obj == "") { null } else { json.decodeFromString(obj) }

        // Positions are refreshed on every element visited until the match
        list.forEachIndexed{index, element ->
            element.position = index
            // Every element before the match has its position reset to its index. With no match,
            // all elements are renumbered.
            if (element == model) {
                return index
            }
        }
        return -1
    }
}
