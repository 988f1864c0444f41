/*
 * A RecyclerView adapter that shows each Line as a filter_item tile sized from the current
 * company's width and height. A tap sets the Line's position to its adapter position and passes it
 * to the listener. find decodes a Line from JSON and returns its index in the list, using Line's
 * equals.
 */
package br.com.garnovio.japassou.empresas.visate.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: List<Line>, var listener: (item: Line) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string maps to null, which never equals a list item, so that case scans the
        // whole list and returns -1.
        val line = if (obj == "") null else json.decodeFromString<Line?>(obj)
        // Every item visited gets its position written as a side effect, including items before a
        // match and all items when nothing matches.
        list.forEachIndexed { position, item ->
            item.position = position
            if (item == line) return position
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) {
            // The tile's height and width come from the company's values converted with dp, so
            // every tile has the same size.
            itemView.filteritem_container.layoutParams.height =
                    App.invoke().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width =
                    App.invoke().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.transbusColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.transbusColorFilterText.asColor())
            // The id view is made visible on each bind rather than left to the layout's state.
            itemView.filteritem_id.show()
            itemView.filteritem_id.text = item.id
            itemView.filteritem_description.text = item.text
            itemView.filteritem_container.setOnClickListener {
                // The position from bind is stamped on the item just before the listener runs, so
                // the receiver knows which row was tapped.
                item.position = position
                listener(item) }
        }
    }
}
