/*
 * Lists Line items as tappable filter tiles whose size and text colour come from the current
 * company. find takes a Line as JSON and returns its index, or -1 if it is absent. bind shortens
 * each description, splits a leading code into its own label for CMT, adds a service tag when all
 * services are listed, and appends any via text. A tap stores the bound position on the item and
 * passes it to the listener.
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
import br.com.garnovio.japassou.extensions.asSpannableString
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.font
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Line
import kotlinx.serialization.decodeFromString

class LinhasAdapter(private var list: List<Line>, private var service:String = "TODOS" , var listener:(Line) -> Unit): Adapter<RecyclerView.ViewHolder>() {

    val app = App()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.filter_item)
        return ItemViewHolder(view)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is ItemViewHolder -> holder.bind(list[position],position)
        }

    }

    override fun getItemCount(): Int = list.size

    /**
     * An empty string decodes to null, and null never equals a list item, so the result is -1.
     * Positions are renumbered only up to the match: finding the second of three items returns 1
     * and sets positions 0 and 1 only.
     */
    override fun find(obj: String): Int {
        val line = if (obj == "") null else json.decodeFromString<Line?>(obj)
        list.forEachIndexed { index, object_ ->
            object_.position = index
            if (object_ == line) {
                return index
            }
        }
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Line, position:Int) = with(itemView) {

            // Company sizes are converted with dp() before being applied to every tile.
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = app.currentCompany.height.dp()
            itemView.findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = app.currentCompany.width.dp()

            // If a company colour cannot be resolved, the tile falls back to the app's default
            // colours and background, and the exception is recorded.
            try {
                itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(app.currentCompany.filterTextColorID.asColor())
                itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(app.currentCompany.filterTextColorID.asColor())

            }catch(e:Exception){
                itemView.findViewById<LinearLayout>(R.id.filteritem_container).setBackgroundColor(R.color.colorPrimary.asColor())
                itemView.findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.colorFilterText.asColor())
                itemView.findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.colorFilterText.asColor())

                App().crashlytics.recordException(e)
            }
            // The code label starts hidden on every bind and is shown only in the CMT case below.
            itemView.findViewById<TextView>(R.id.filteritem_id).hide()

            var descricao = item.text.tuc()
            // Keeps the text before the first word "VIA": "CENTRO VIA AZENHA" becomes "CENTRO", while
            // "VIAMÃO" stays whole.
            val via = Regex("(?<![\\p{L}\\d])VIA(?![\\p{L}\\d])")
            // A description that begins with the word VIA, such as "VIA SUL", leaves an empty
            // first piece, so the result is empty.
            if (descricao.contains(via)) descricao = descricao.split(via).component1().trim()

            if (app.currentCompany.name.tuc() == "CMT"){
                // "T1 - CENTRO" shows "T1" as the code and "CENTRO" as the description; with "A -
                // B - C" only "B" is kept.
                if(descricao.contains(" - ")) {
                    itemView.findViewById<TextView>(R.id.filteritem_id).show()
                    val separated = descricao.split(" - ")
                    itemView.findViewById<TextView>(R.id.filteritem_id)?.text = separated[0]
                    descricao = separated[1]
                }
            }

            // Only the first three characters of the service appear, for example "[CON]", so
            // slice(0..2) needs a service at least three characters long.
            val serv = if (service == "TODOS") "["+item.service.slice(0..2)+"]\n" else ""

            // With an empty via the text is shown plain; otherwise "via" and the route follow
            // after a blank line, and the font extension sizes the separator and the "via " label.
            itemView.findViewById<TextView>(R.id.filteritem_description)?.text = if(item.via.isEmpty()) (serv + descricao).asSpannableString() else (serv + descricao +"\n\nvia " + item.via).font("\n\n","10").font("via ","8px")

            itemView.findViewById<LinearLayout>(R.id.filteritem_container)?.setOnClickListener {
                // The position captured at bind time is written to the item so that the listener
                // receives it with the tapped Line.
                item.position = position
                listener(item)
            }
        }
    }
}
