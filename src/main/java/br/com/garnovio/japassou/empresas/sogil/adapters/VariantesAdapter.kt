/*
 * Shows a list of VariantBase items as tiles inflated from the filter_item layout and passes a
 * tapped item to listener. The RecyclerView takes the count from the list, creates an
 * ItemViewHolder for each row and binds it to the item at that position. Each bind sizes the tile
 * from the current company's height and width in dp and sets the text colours.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.models.VariantBase
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.interfaces.Adapter

import kotlinx.android.synthetic.main.filter_item.view.*

class VariantesAdapter(
    private var list: List<VariantBase>,
    var listener: (VariantBase) -> Unit
) : Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.filter_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Holders of any other type are left unbound, but onCreateViewHolder only ever creates
            // ItemViewHolder.
            holder.bind(list[position], position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun find(obj: String): Int {
        // Returns -1 for every input, so no item is found by string.
        return -1
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: VariantBase, position: Int) = with(itemView) {
            // Size is set again on each bind, so a recycled view takes the current company's
            // dimensions.
            filteritem_container.layoutParams.height = App.invoke().currentCompany.height.dp()
            filteritem_container.layoutParams.width = App.invoke().currentCompany.width.dp()
            filteritem_id.setTextColor(R.color.sogilColorFilterText.asColor())
            filteritem_description.setTextColor(R.color.sogilColorFilterText.asColor())
            filteritem_id.text = item.value
            // The value is shown as plain text, while the description is rendered from HTML.
            filteritem_description.text = item.text.asHtml()

            filteritem_container.setOnClickListener {
                // Stores the position given at bind time on the item, as a string, before the
                // listener receives it.
                item.position = position.toString()
                listener.invoke(item)
            }

        }
    }
}
