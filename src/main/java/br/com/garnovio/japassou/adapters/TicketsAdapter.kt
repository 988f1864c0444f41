/*
 * Shows a list of TicketBase entries, one ticket_row per entry. Service and line go through asHtml
 * before display, while value is shown as its raw text.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.inflate
import kotlinx.android.synthetic.main.ticket_row.view.*

class TicketsAdapter(
        var list: MutableList<TicketBase>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.ticket_row))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders that are not an ItemViewHolder are skipped, though onCreateViewHolder only
        // creates ItemViewHolder.
        val itemHolder = holder as? ItemViewHolder
        itemHolder?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: TicketBase, position: Int) {
            itemView.ticketrow_service.text = item.service.asHtml()
            itemView.ticketrow_line.text = item.line.asHtml()
            itemView.ticketrow_value.text = item.value
        }
    }
}
