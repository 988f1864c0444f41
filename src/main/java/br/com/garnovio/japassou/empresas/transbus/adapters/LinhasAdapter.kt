/*
 * Binds a list of Line values to filter tiles in a RecyclerView. onCreateViewHolder inflates
 * filter_item, and onBindViewHolder hands the item and its position to ItemViewHolder.bind. bind
 * sizes the tile from the current company's width and height and colours both texts; on tap it
 * writes the position into the item before calling listener. find maps a JSON-encoded line back to
 * its index.
 */
package br.com.garnovio.japassou.empresas.transbus.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class LinhasAdapter(
    private var list: List<Line>,
    var listener: (Line) -> Unit
) :
    Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    /**
     * Holders of any other type are left unbound by the safe cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    // Decodes the serialized line and returns its index in the list, or -1 if absent
    override fun find(obj: String): Int {
        val item = if (obj.isEmpty()) null
        else json.decodeFromString<Line?>(obj)
        // Each line visited, up to and including a match, has position overwritten with its index,
        // while lines after a match keep their old value.
        list.forEachIndexed { index, line ->
            line.position = index
            // Matching uses Line's equality, and a null item matches nothing, giving -1.
            if (line == item) return index
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Line, position: Int) = with(itemView) {
            filteritem_container.layoutParams.height =
                App().currentCompany.height.dp()
            filteritem_container.layoutParams.width =
                App().currentCompany.width.dp()
            filteritem_id.setTextColor(R.color.transbusColorFilterText.asColor())
            filteritem_description.setTextColor(R.color.transbusColorFilterText.asColor())
            filteritem_id.text = item.value
            filteritem_description.text = item.text
            filteritem_container.setOnClickListener {
                item.position = position
                listener(item)
            }
        }

    }


}
