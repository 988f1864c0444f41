package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.MenuBase

import kotlinx.android.synthetic.main.menu_row.view.*

/**
 * Entries of the sliding menu. A MenuBase row shows its icon (none when -1) and title and hands
 * the entry to listener when tapped; any other item (the "" before the owner entries) is a blank
 * separator row.
 */
class MenusAdapter(
        private val list: List<Any>,
        var listener: (MenuBase) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(parent.inflate(R.layout.menu_row))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Any) {
            val menu = item as? MenuBase
            itemView.menurow_title.text = menu?.title ?: ""
            // Set on every bind, because recycled rows keep the previous row's icon.
            if (menu != null && menu.icon != -1) {
                itemView.menurow_icon.setImageResource(menu.icon)
                itemView.menurow_icon.visibility = View.VISIBLE
            } else {
                itemView.menurow_icon.visibility = View.INVISIBLE
            }
            itemView.setOnClickListener { menu?.let(listener) }
        }
    }
}
