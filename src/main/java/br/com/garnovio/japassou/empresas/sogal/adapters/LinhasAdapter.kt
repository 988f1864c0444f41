/*
 * Shows a list of Line items in a RecyclerView, binding each one into the filter_item layout with
 * its value as the id and its text as the description. Tapping a row writes the row index into the
 * item's position and passes the item to the listener given at construction. find takes a
 * JSON-encoded Line and returns the index of the equal entry, or -1.
 */
package br.com.garnovio.japassou.empresas.sogal.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView.ViewHolder

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: List<Line>, var listener: (Line) -> Unit) :
    Adapter<ViewHolder>() {

    // #####################################   INIT   #####################################
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> holder.bind(list[position], position)
        }
    }

    override fun getItemCount(): Int = list.size
    override fun find(obj: String): Int {
        // An empty string becomes null instead of being decoded, so no entry matches and find
        // returns -1.
        val line: Line? = when (obj) {
            "" -> null
            else -> json.decodeFromString<Line?>(obj)
        }
        // While searching, each entry visited gets its index written into position, up to and
        // including the match, or the whole list when nothing matches.
        return list.withIndex().firstOrNull { it.value.position = it.index; it.value == line }?.index ?: -1
    }
    // #################################  END   INIT   ###################################

    inner class ItemViewHolder(view: View) : ViewHolder(view) {
        fun bind(item: Line, position: Int) = with(itemView) {
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
            findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
            findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sogalColorFilterText.asColor())
            findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sogalColorFilterText.asColor())
            findViewById<TextView>(R.id.filteritem_id).show()
            findViewById<TextView>(R.id.filteritem_id).text = item.value
            findViewById<TextView>(R.id.filteritem_description).text = item.text
            // position is set just before the callback, so the listener receives the index of the
            // row that was tapped.
            findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                item.position = position
                listener(item)
            }
        }
    }
}
