/*
 * Lists Shortcut entries between a fixed header row and a fixed footer row, so the adapter reports
 * list.size + 2 positions. getItemViewType maps position 0 to the header, list.size + 1 to the
 * footer and every other position to an item. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder subtracts one to reach the list index. Taps on an item's container go to
 * listener with the row view, and taps on its delete control go to listenerDel.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.Shortcut
import kotlinx.android.synthetic.main.shortcut_row.view.*

class ShortcutsAdapter(
        var list: MutableList<Shortcut>,
        var listener: (Shortcut, View) -> Unit,
        var listenerDel: (Shortcut) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var app: JPApplication = App()

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder

        // Any view type other than the three constants throws, so this mapping has to match
        // getItemViewType.
        when (viewType) {
            TYPE_HEADER -> holder = HeaderViewHolder(parent.inflate(R.layout.shortcut_header))
            TYPE_ITEM -> holder = ItemViewHolder(parent.inflate(R.layout.shortcut_row))
            TYPE_FOOTER -> holder = FooterViewHolder(parent.inflate(R.layout.shortcut_footer))
            else -> throw RuntimeException("There is no type that matches the type "
                    + viewType + " make sure your using types correctly")
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Item positions are shifted by one because of the header
        if (holder is HeaderViewHolder)
            holder.bind()
        else if (holder is ItemViewHolder)
            // With 3 shortcuts, adapter positions 1 to 3 map to list indexes 0 to 2.
            holder.bind(list[position - 1], position - 1)
        else if (holder is FooterViewHolder)
            holder.bind()
    }

    override fun getItemViewType(position: Int): Int {
        // The header is tested first. With an empty list, position 0 is the header, position 1 is
        // the footer, and the count is 2.
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    // Items plus one header and one footer
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }

    private fun isPositionFooter(position: Int): Boolean {
        // This reads list.size at call time, so after list changes the adapter needs matching
        // notify calls to keep positions consistent.
        return position == list.size + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Shortcut, position: Int) {
            itemView.shortcutrow_descricao.text = item.description
            itemView.shortcutrow_empresa.text = item.company
            itemView.shortcutrow_filtro.text = item.filter

            itemView.shortcutrow_container.setOnClickListener {
                // The tapped row's view is passed along with the shortcut.
                listener(item, itemView)
            }

            itemView.shortcutrow_del.setOnClickListener {
                listenerDel(item)
            }
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Header and footer bind nothing, so their content comes only from their inflated layouts.
         */
        fun bind() {
            with(itemView) {
            }
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            with(itemView) {
            }
        }
    }
}
