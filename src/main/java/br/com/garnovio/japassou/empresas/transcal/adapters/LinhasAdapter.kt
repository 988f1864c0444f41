/*
 * Shows Line items as filter_item rows, with the same sizing and colors as the other filter
 * adapters. Each row shows the item's value and its text as plain strings. A tap writes the row
 * index into the item's position and then passes the item to the listener. find decodes a JSON
 * Line and returns the index of the first equal element, or -1.
 */
package br.com.garnovio.japassou.empresas.transcal.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: List<Line>,
                    var listener: (Line) -> Unit)
    : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Line, position: Int) {
            itemView.apply {
                filteritem_container.layoutParams.height = App().currentCompany.height.dp()
                filteritem_container.layoutParams.width = App().currentCompany.width.dp()
                filteritem_id.setTextColor(R.color.transcalColorFilterText.asColor())
                filteritem_description.setTextColor(R.color.transcalColorFilterText.asColor())
                item.apply {
                    filteritem_id.text = value
                    // The text is set as is, with no HTML, so any markup in it shows literally.
                    filteritem_description.text = text
                }

                filteritem_container.setOnClickListener {
                    // The position is refreshed on every tap, so after a rebind it matches the row
                    // that was tapped.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ItemViewHolder(parent.inflate(R.layout.filter_item))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string maps to null, which matches no element, so the result is -1 after a full
        // pass.
        val find = if (obj == "") null else json.decodeFromString<Line?>(obj)
        // The position stamping happens before the comparison, so even a search that returns -1
        // leaves every element's position equal to its index.
        list.forEachIndexed { index, line ->
            line.position = index
            if (line == find)
                return index
        }
        return -1
    }

}
