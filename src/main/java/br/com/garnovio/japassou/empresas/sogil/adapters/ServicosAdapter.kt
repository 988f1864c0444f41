/*
 * Binds a list of Service entries to filter_item rows, showing each entry's value and its text as
 * HTML. Each row is sized from the current company's dimensions and colored with the filter text
 * color. Tapping a row stores the bound position on the Service and invokes the listener with it.
 * find deserializes a JSON string into a Service, renumbers entries while scanning, and returns
 * the first matching index or -1.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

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
import br.com.garnovio.japassou.models.backend.Service

import kotlinx.serialization.decodeFromString

class ServicosAdapter(private var list: List<Service>, var listener: (Service) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    /**
     * Only ItemViewHolder instances are bound. Any other holder type is silently left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Service, position: Int) {
            this.itemView.run {
                // Both dimensions come from App().currentCompany and are converted by dp() on
                // every bind, so all rows share one size.
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
                findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()
                findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sogilColorFilterText.asColor())
                findViewById<TextView>(R.id.filteritem_id).text = item.value
                findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml()
                // The listener receives the same Service object held in the list, with its
                // position field mutated first.
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        // Matching uses == against each element. For example, with three entries where the second
        // equals the decoded model, indices 0 and 1 get their positions set and 1 is returned.
        // Index 2 keeps its old position.
        val model: Service? = if (obj == "") { null } else { json.decodeFromString(obj) }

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
