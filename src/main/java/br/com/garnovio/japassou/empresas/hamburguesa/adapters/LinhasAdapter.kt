/*
 * Shows a list of Line entries in a RecyclerView, each row inflated from the filter item layout
 * and sized from the current company's width and height. onCreateViewHolder builds an
 * ItemViewHolder, onBindViewHolder gives it the Line at that position, and a tap on the row stores
 * the position on the Line before passing it to listener. find decodes a JSON string back into a
 * Line and returns its index in the list, or -1.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.adapters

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

class LinhasAdapter(
    private var list: List<Line>,
    var listener: (Line) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    /************************************************************************************************/
    /** Adapter Methods                                                                              */
    /************************************************************************************************/

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    /**
     * obj is decoded with the shared json instance; an empty string gives null, which no list item
     * equals, so the result is -1.
     */
    override fun find(obj: String): Int {

        val line = if (obj!="") json.decodeFromString<Line?>(obj) else null

        // Each visited item gets its index written into position, so items up to and including the
        // match are renumbered, and all items are when none matches. Example: a match at index 2
        // sets positions 0, 1 and 2 and returns 2.
        list.forEachIndexed { index, item -> item.position = index
            if (item==line) return index
        }
        return -1
    }

    /************************************************************************************************/
    /** ViewHolders Classes                                                                         */
    /************************************************************************************************/

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) {
            with(itemView) {

                // Row size is read from the current company and converted with dp() on every bind.
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App.invoke().currentCompany.height.dp()
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App.invoke().currentCompany.width.dp()
                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.hamburguesaColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.hamburguesaColorFilterText.asColor())

                findViewById<TextView>(R.id.filteritem_id).text = item.value
                findViewById<TextView>(R.id.filteritem_description).text = item.text

                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    // position is the one captured at bind time, stored on the item so the
                    // listener gets it along with the Line.
                    item.position = position
                    listener(item)
                }
            }
        }
    }
}
