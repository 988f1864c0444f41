/*
 * Shows Line records as filter rows in a RecyclerView and passes a tapped line to the listener
 * given at construction. Rows come from one layout and are sized, coloured and filled in bind.
 * find reads a Line back from JSON and returns its index in the same list, writing index values
 * into the items' position fields along the way.
 */
package br.com.garnovio.japassou.empresas.teu.adapters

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

class LinhasAdapter(private var list: List<Line>, var listener: (Line) -> Unit): Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    override fun find(obj: String): Int {
        // An empty string gives null, and since the list holds non-null lines nothing can match,
        // so the loop writes position on every item and returns -1.
        val objLinha = obj.takeIf { obj!="" }?.let { json.decodeFromString<Line?>(it) }
        // Positions are assigned only up to the first match
        list.forEachIndexed { index, a ->
            a.position = index
            // The match uses Line's own equality, checked after the index has been written into
            // the item.
            if (a == objLinha) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) {
            with(itemView) {
                // Width and height come from the current company's values and are converted with
                // dp on every bind.
                filteritem_container.layoutParams.height = App().currentCompany.height.dp()
                filteritem_container.layoutParams.width = App().currentCompany.width.dp()
                filteritem_id.setTextColor(R.color.teuColorFilterText.asColor())
                filteritem_description.setTextColor(R.color.teuColorFilterText.asColor())
                // The row's id column shows the line's value field, not an id.
                filteritem_id.text = item.value
                filteritem_description.text = item.text
                // The click writes the bind-time index into item.position before the listener
                // runs, so the listener sees that index on the item.
                filteritem_container.setOnClickListener {
                    item.position = position
                    listener(item)
                }
            }
        }
    }

}
