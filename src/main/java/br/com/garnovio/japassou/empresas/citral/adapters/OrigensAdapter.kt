/*
 * Lists origin cities as filter tiles of one size and passes the tapped City to listener. Every
 * tile comes from filter_item and is filled in bind from the list entry at its adapter position.
 * find turns a JSON-encoded City into its list index, stamping positions on the entries it passes.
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
import br.com.garnovio.japassou.models.backend.City
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class OrigensAdapter(private var list: List<City>,
                     var listener: (City) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(inflatedView)
    }

    /**
     * viewType is ignored, so onCreateViewHolder only creates ItemViewHolder. The safe cast would
     * leave any other holder type unbound rather than crash.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    /**
     * Each entry is set to its own index until one equals the decoded origin, whose index is
     * returned. With a match at index 2, entries 0 to 2 are renumbered and 2 is returned. An empty
     * obj decodes to nothing, so the whole list is renumbered and -1 comes back. Invalid JSON
     * throws from decodeFromString.
     */
    override fun find(obj: String): Int {
        var origin: City? = null
        if (obj != "") {
            origin = json.decodeFromString<City?>(obj)
        }
        // Items are renumbered while searching, up to the match
        list.forEachIndexed { index, savedOrigin ->
            savedOrigin.apply { position = index }
            if (savedOrigin == origin) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: City, position: Int) {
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
