/*
 * Shows Day items as filter_item rows and reports taps through the listener. Each row is sized
 * from App().currentCompany and colored with transcalColorFilterText, and its text is split over
 * two HTML lines. A tap stores the row index on the item and then calls the listener. find works
 * the other way: it locates a JSON-encoded Day in the list by equality.
 */
package br.com.garnovio.japassou.empresas.transcal.adapters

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
import br.com.garnovio.japassou.models.backend.Day
import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class DaysAdapter(private var list: List<Day>,
                        var listener: (Day) -> Unit)
    : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Day, position: Int) {
            itemView.apply {
                filteritem_container.layoutParams.height = App().currentCompany.height.dp()
                filteritem_container.layoutParams.width = App().currentCompany.width.dp()
                filteritem_id.setTextColor(R.color.transcalColorFilterText.asColor())
                filteritem_description.setTextColor(R.color.transcalColorFilterText.asColor())
                item.apply {
                    filteritem_id.text = value
                    val split = text.split(" ")
                    // Only the first two space-separated words are used: "A B C" shows A above a
                    // small B, and C is dropped.
                    filteritem_description.text = "${split[0]}<br><small>${split[1]}</small>".asHtml()
                }

                filteritem_container.setOnClickListener {
                    // The position is set before the callback, so the listener gets the item with
                    // its current row index.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ItemViewHolder(parent.inflate(R.layout.filter_item))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size

    override fun find(obj: String): Int {
        // An empty string gives null. No non-null element equals null, so the loop then runs to
        // the end and returns -1.
        val find = if (obj == "") null else json.decodeFromString<Day?>(obj)
        // Each element's position is rewritten up to and including the match. Elements after the
        // match keep their old values.
        list.forEachIndexed { index, day ->
            day.position = index
            if (day == find)
                return index
        }
        return -1
    }

}
