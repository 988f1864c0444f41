/*
 * Presents Service entries as filter tiles of one size and forwards the tapped Service to
 * listener. Tiles are inflated from filter_item and filled in bind from the list entry at their
 * adapter position. find resolves a JSON-encoded Service to its list index, assigning index
 * positions along the way.
 */
package br.com.garnovio.japassou.empresas.citral.adapters

import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class ServicosAdapter(private var list: List<Service>,
                      var listener: (Service) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    /**
     * Returns the index of the first entry equal to the decoded Service, after setting position on
     * that entry and every one before it. For a list of four with the match at index 0, only entry
     * 0 is stamped and 0 is returned. An empty obj leaves service null, so all four are stamped
     * and -1 is returned. Bad JSON throws.
     */
    override fun find(obj: String): Int {
        var service: Service? = null
        if (obj != "") {
            service = json.decodeFromString<Service?>(obj)
        }
        // Items are renumbered while searching, up to the match
        list.forEachIndexed { index, savedService ->
            savedService.apply { position = index }
            if (savedService == service) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Service, position: Int) {
            // Tile height and width come from the current company's values converted by dp(). They
            // are applied on every bind, not once at creation.
            itemView.filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            itemView.filteritem_container.layoutParams.width = App().currentCompany.width.dp()
            itemView.filteritem_id.setTextColor(R.color.citralColorFilterText.asColor())
            itemView.filteritem_description.setTextColor(R.color.citralColorFilterText.asColor())
            itemView.filteritem_id.text = item.value
            itemView.filteritem_description.text = item.text.asHtml()
            itemView.filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }
        }
    }

}
