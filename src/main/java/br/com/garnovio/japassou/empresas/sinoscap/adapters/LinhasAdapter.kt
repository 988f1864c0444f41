/*
 * Shows Line items as fixed-size tiles in a RecyclerView and reports taps to the listener. find
 * decodes a JSON Line and returns the index of the first equal item. bind sizes each tile from the
 * current company's width and height in dp, then sets the text color and text. On tap, it stamps
 * the position before calling listener.
 */
package br.com.garnovio.japassou.empresas.sinoscap.adapters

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
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.serialization.decodeFromString

internal class LinhasAdapter(private var list: List<Line>,
                             var listener: (Line) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    override fun find(obj: String): Int {
        // An empty string means no selection: line stays null, so no item can match, every
        // position is still stamped, and -1 is returned.
        val line: Line? = if (obj == "") null else json.decodeFromString<Line?>(obj)
        list.forEachIndexed { index, i ->
            i.position = index
            if (i == line) return index
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is ItemViewHolder -> {
                holder.bind(list[position], position)
            }
        }
    }

    override fun getItemCount() = list.size

    /* MARK:- ITEM VIEW HOLDER */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Line, position: Int) {

            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()

            itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sinoscapColorFilterText.asColor())
            itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sinoscapColorFilterText.asColor())

            // The id field is cleared on each bind, so a recycled view shows no leftover text.
            itemView.findViewById<TextView>(R.id.filteritem_id).text = ""
            itemView.findViewById<TextView>(R.id.filteritem_description).text = item.text
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                // The position comes from the bind call, so it is the index at bind time, not at
                // tap time.
                item.position = position
                listener(item)
            }
        }
    }
}
