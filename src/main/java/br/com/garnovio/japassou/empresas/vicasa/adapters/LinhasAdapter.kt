/*
 * Shows a list of Line entries as filter rows in a RecyclerView and hands the tapped line to
 * listener. Each row is inflated from filter_item and filled by ItemViewHolder.bind, which sizes
 * the container from the current company and sets the colours and text. The row shows the line's
 * value and its name split into rows at dashes. find decodes a JSON-encoded Line and returns its
 * index in list, or -1, stamping positions on the lines it passes.
 */
package br.com.garnovio.japassou.empresas.vicasa.adapters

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
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: MutableList<Line>, var listener: (Line) -> Unit) : Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Line, position: Int) {
            itemView.run {

                val containerView = findViewById<LinearLayout>(R.id.filteritem_container)
                // Height and width come from the current company through dp, giving every row the
                // same fixed box.
                containerView.layoutParams.height = dp(App().currentCompany.height)
                containerView.layoutParams.width = dp(App().currentCompany.width)

                findViewById<TextView>(R.id.filteritem_id).setTextColor(asColor(R.color.vicasaColorFilterText))
                findViewById<TextView>(R.id.filteritem_description).setTextColor(asColor(R.color.vicasaColorFilterText))

                // The description below replaces " - " before a lone "-". For example "A-B - C"
                // becomes "A-B<br>C" and then "A<br>B<br>C". In the reverse order, " - " would
                // leave spaces around the break. The result is then passed through asHtml.
                findViewById<TextView>(R.id.filteritem_id).text = item.value
                // Each dash-separated part of the line name goes on its own row
                findViewById<TextView>(R.id.filteritem_description).text = item.text.replace(" - ","<br>").replace("-","<br>")
                        .asHtml()
                findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
                    // The bind-time index is written to the line before the callback, so the
                    // listener knows the tapped row.
                    item.position = position
                    listener(item)
                }
            }
        }
    }

    override fun find(obj: String): Int {
        var position = -1
        // For an empty string the model is null and never matches a list element under ==. Every
        // line then gets its index and the result is -1.
        val model = if (obj != "") json.decodeFromString<Line?>(obj) else null
        // Each visited item gets its index stored until the match is found
        for ((i, element) in list.withIndex()) {
            element.position = i
            if (element == model) {
                position = i
                break
            }
        }
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, so every row uses the filter_item layout.
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount() = list.size
}
