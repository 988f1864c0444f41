/*
 * Shows a list of Service items as tiles in a RecyclerView. Each tile is sized from the current
 * company's height and width. Its text is colored with the company's filter color, and if that
 * fails the tile uses default colors and reports the exception. A tap writes the tile's bound
 * position into its item and passes the item to the listener. find decodes a JSON service and
 * returns its index, renumbering items along the way.
 */
package br.com.garnovio.japassou.empresas.metroplan.adapters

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
import br.com.garnovio.japassou.models.backend.Service

import kotlinx.android.synthetic.main.filter_item.view.*

import kotlinx.serialization.decodeFromString

class ServicosAdapter(private var list: List<Service>,
                      var listener: (Service) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
    val app = App()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(inflatedView)
    }

    /**
     * Only ItemViewHolder instances are created, so the as? cast never skips a holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ServicosAdapter.ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Service, position: Int) = with(itemView) {
            // dp turns the company's dimensions into pixels, and layoutParams is changed in place
            // before layout.
            this.filteritem_container.layoutParams.height = App().currentCompany.height.dp
            this.filteritem_container.layoutParams.width = App().currentCompany.width.dp

            try {
                this.filteritem_id.setTextColor(app.currentCompany.filterTextColorID.asColor())
                this.filteritem_description.setTextColor(app.currentCompany.filterTextColorID.asColor())
            }
            catch (e: Exception) {
                // Only this fallback path sets the container background.
                this.filteritem_container.setBackgroundColor(R.color.colorPrimary.asColor())
                this.filteritem_id.setTextColor(R.color.colorFilterText.asColor())
                this.filteritem_description.setTextColor(R.color.colorFilterText.asColor())
                App().crashlytics.recordException(e)
            }

            // Clearing the id text keeps a recycled view from showing an old value.
            this.filteritem_id.text = ""
            this.filteritem_description.text = item.text
            this.filteritem_container.setOnClickListener{
                // The position captured at bind time is written into the item so the listener
                // receives it.
                item.position = position
                listener(item)
            }
        }
    }

    // Renumbers the items while looking for the decoded service
    override fun find(obj: String): Int {
        // An empty string gives null, which matches no element, so every item is renumbered and -1
        // is returned.
        val servico = if (obj == "") null else json.decodeFromString<Service?>(obj)
        list.forEachIndexed { index, service ->
            service.position = index
            // Matching uses Service's ==, and renumbering stops at the match. For example, with 3
            // items and a match at index 1, positions 0 and 1 are set, 1 is returned, and item 2
            // keeps its old position.
            if (service == servico) return index
        }
        return -1
    }
}
