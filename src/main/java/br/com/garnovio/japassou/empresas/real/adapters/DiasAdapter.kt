/*
 * Shows a list of Day records as filter tiles in a RecyclerView and passes the tapped one to the
 * listener given at construction. Each tile's description comes from looking up the Day's text in
 * Days. find locates a Day, supplied as JSON, by its index in the same list.
 */
package br.com.garnovio.japassou.empresas.real.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Day

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class DiasAdapter(private var list: List<Day>, var listener: (Day) -> Unit): Adapter<RecyclerView.ViewHolder>() {
    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: Day, position: Int): Unit = itemView.run {
            // Tile size is read from App().currentCompany on every bind and converted through dp.
            filteritem_container.layoutParams.height = App().currentCompany.height.dp()
            filteritem_container.layoutParams.width = App().currentCompany.width.dp()
            filteritem_id.setTextColor(R.color.realColorFilterText.asColor())
            filteritem_description.setTextColor(R.color.realColorFilterText.asColor())

            filteritem_description.text = Days[item.text]
            filteritem_container.setOnClickListener {
                // The adapter position is written into the Day before the callback runs, so the
                // listener gets the index with the item.
                item.position = position
                listener(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun find(obj: String): Int {
        // An empty string gives null, which no element of the non-null list equals, so the search
        // then returns -1.
        val insertee: Day? = if(obj.isEmpty()) null else json.decodeFromString<Day?>(obj)

        // Each visited element has its index written into position before the equality check.
        list.forEachIndexed { position, item ->
            item.position = position
            if(item == insertee)
                return position
        }
        return -1
    }

}
