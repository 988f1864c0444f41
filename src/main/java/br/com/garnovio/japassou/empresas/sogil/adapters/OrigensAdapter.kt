/*
 * Shows a list of City entries in a RecyclerView, each inflated from the filter_item layout with
 * its value and HTML-rendered text, sized from the current company's width and height. A click
 * writes the position the row was bound at into the item, then passes the item to the listener.
 * find decodes a JSON string into a City and returns the index of the first equal list entry, or
 * -1. While scanning, it rewrites each visited entry's position. At construction the adapter also
 * reads the default display's size and metrics.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Display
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
import br.com.garnovio.japassou.models.backend.City

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.windowManager

class OrigensAdapter(private var list: List<City>, var listener: (City) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
    /**
     * The display is read once per adapter, through the window manager reached from a new App
     * instance.
     */
    val display: Display = App().windowManager.defaultDisplay

    val size = Point()
    val metrics = DisplayMetrics()

    /**
     * Fills size and metrics in place as soon as the adapter is built, so both hold the display's
     * values from then on.
     */
    init {
        display.getSize(size)
        display.getMetrics(metrics)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: City, position: Int) {
            this.itemView.run {
                // The container size is set again on every bind, so recycled rows pick up the
                // company's current height and width, converted with dp().
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_id).text = item.value
                findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
                // The click handler captures the adapter position from bind time. It does not look
                // the position up when the click happens.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        // An empty string decodes to no model at all. No entry then compares equal, so every
        // position is rewritten and -1 is returned.
        val model: City? = if (obj == "") { null } else { json.decodeFromString(obj) }

        // Positions are refreshed on every element visited until the match
        list.forEachIndexed{index, element ->
            element.position = index
            if (element == model) {
                return index
            }
        }
        return -1
    }
}
