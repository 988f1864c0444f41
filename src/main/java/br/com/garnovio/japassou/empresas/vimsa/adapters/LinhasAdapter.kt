/*
 * Binds a list of Line items into filter_item cells sized from the current company, and on a tap
 * passes the item to the listener with its position stored on it. find decodes a JSON Line and
 * returns its index in the list, or -1.
 */
package br.com.garnovio.japassou.empresas.vimsa.adapters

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

class LinhasAdapter(private var list: List<Line>,
                    var listener: (Line) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            holder.bind(list[position], position)
        }
    }

    override fun getItemCount() = list.size

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The position is captured at bind time but written into the item only on click, just
         * before the listener receives it.
         */
        fun bind(item: Line, position: Int) = with(itemView) {
            filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            filteritem_container.layoutParams.width = App().currentCompany.width.dp()

            filteritem_id.setTextColor(R.color.transbusColorFilterText.asColor())
            filteritem_description.setTextColor(R.color.transbusColorFilterText.asColor())
            filteritem_id.show()
            filteritem_id.text = item.id
            filteritem_description.text = item.text
            filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }
        }
    }

    /**
     * Writes each element's index into its position until a match, so later elements keep their
     * old positions; matching uses Line's equality. An empty string gives a null line that no
     * element equals, so -1 is returned.
     */
    override fun find(obj: String): Int {
        val line = if(obj == "") null else json.decodeFromString<Line?>(obj)
        list.forEachIndexed { index, element ->
            element.position = index
            if (element == line)
                return index
        }
        return -1
    }
}
