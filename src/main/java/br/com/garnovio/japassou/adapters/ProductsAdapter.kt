/*
 * Shows a mutable list of Product in RecyclerView rows inflated from product_row, one row per list
 * entry. Each bind picks a ticket icon from the title, strips parenthesized text from the
 * displayed title, formats the price with asCoin, and sends taps on the row container and on the
 * icon button to the same listener, with the bound product.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.asCoin
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.Product
import kotlinx.android.synthetic.main.product_row.view.*

class ProductsAdapter(
        var list: MutableList<Product>,
        var listener: (Product) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var app: JPApplication = App()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.product_row))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast gives null for any other holder type, and then nothing is bound.
        val itemHolder = holder as? ItemViewHolder
        itemHolder?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Product, position: Int) {
            // The default icon is set before the checks because recycled rows keep their previous
            // icon, so a "volta" icon would otherwise stay on a plain row.
            itemView.productrow_btn_donate.setImageResource(R.drawable.ic_ticket_black_24dp)
            // Each match is case-insensitive against the whole title, and "volta" is tested first,
            // so a title containing both words gets the tickets icon, not the week icon.
            if (item.title.matches("(?i).*volta.*".toRegex())) {
                itemView.productrow_btn_donate.setImageResource(R.drawable.ic_tickets_black_24dp)
            } else if (item.title.matches("(?i).*semana.*".toRegex())) {
                itemView.productrow_btn_donate.setImageResource(R.drawable.ic_tickets_week_black_24dp)
            }
            // Drop any parenthesized parts from the displayed title
            itemView.productrow_title.text = item.title.replace("\\(.*?\\)".toRegex(), "")
            itemView.productrow_description.text = item.description
            itemView.productrow_price.text = item.price.asCoin()

            itemView.productrow_container.setOnClickListener {
                listener(item)
            }
            itemView.productrow_btn_donate.setOnClickListener {
                listener(item)
            }
        }
    }
}
