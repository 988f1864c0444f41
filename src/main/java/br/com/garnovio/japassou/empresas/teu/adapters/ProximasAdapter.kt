/*
 * Shows a list of Point items as tappable filter cells in a RecyclerView, each with the point's
 * value and its text broken into lines at dashes. onCreateViewHolder inflates filter_item, and
 * onBindViewHolder passes each item and its index to ItemViewHolder.bind, which sizes, colours,
 * fills and wires the cell. A tap writes the index into the item's position before calling
 * listener. find decodes a Point from JSON and returns its index, rewriting position fields as it
 * scans.
 */
package br.com.garnovio.japassou.empresas.teu.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Point
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class ProximasAdapter (
    private var list: List<Point>,
    var listener: (it: Point) -> Unit
) : Adapter<ViewHolder>() {

    inner class ItemViewHolder(v: View) : ViewHolder(v) {

        fun bind(item: Point, position: Int) {

            // Cell size comes from App().currentCompany on every bind, replacing the layout's own
            // height and width for each item.
            itemView.filteritem_container.layoutParams.height = dp(App().currentCompany.height)
            itemView.filteritem_container.layoutParams.width  = dp(App().currentCompany.width )
            itemView.filteritem_id         .setTextColor(asColor(R.color.teuColorFilterText))
            itemView.filteritem_description.setTextColor(asColor(R.color.teuColorFilterText))

            itemView.filteritem_id.text = item.value
            // Each "-" separated part goes on its own line
            val fmtText = if (item.text.contains("-"))
                // For example, a text of A-B-C becomes A<br>B<br>C before asHtml; text without a
                // dash still goes through asHtml, only without the breaks.
                asHtml(item.text.split("-").joinToString("<br>"))
            else
                asHtml(item.text)
            itemView.filteritem_description.text = fmtText

            itemView.filteritem_container.setOnClickListener {
                // position is the index captured at bind time, so listener gets the item with that
                // index already set.
                item.position = position
                listener(item)
            }

        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    override fun find(obj: String): Int {
        // An empty string gives null, which no element of the non-null list can equal, so the scan
        // runs to the end and returns -1.
        val item = if (obj == "") null else json.decodeFromString<Point?>(obj)
        // Each visited element gets its index written to position; the loop stops at the first
        // match, so elements after it keep their old position.
        list.forEachIndexed { i, point ->
            point.position = i
            if (point == item) return@find i
        }

        return -1
    }

}
