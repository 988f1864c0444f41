/*
 * Shows favorite CompanyBase entries between a fixed header row and a fixed footer row.
 * getItemViewType maps position 0 to the header, list.size + 1 to the footer and every other
 * position to an item. onBindViewHolder subtracts one from item positions to index the list. Item
 * rows show an icon looked up from nameF and the company name. A tap passes the item and its
 * container view to listener, while a long press flips the item's favorite flag and passes it to
 * listenerFav; header and footer bind no data.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.models.CompanyBase
import com.github.jimcoven.view.JCropImageView

class FavoritesAdapter(private var list: List<CompanyBase>,
                        var listener: (CompanyBase, View) -> Unit,
                        var listenerFav: (CompanyBase) -> Unit,
                        var listenerTickets: (CompanyBase) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    var app: JPApplication = App()
    val viewPool = RecyclerView.RecycledViewPool()
    var expandedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

            TYPE_HEADER -> {
                val view = parent.inflate(R.layout.favorite_header)
                return HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = parent.inflate(R.layout.favorite_row)
                return ItemViewHolder(view)
            }
            TYPE_FOOTER -> {
                val view = parent.inflate(R.layout.favorite_footer)
                return FooterViewHolder(view)
            }
            else -> {
                // getItemViewType only returns the three constants above, so this branch is
                // reached only if another code is passed in.
                throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With three items, positions 0 to 4 map to the header, list indices 0 to 2, and the
        // footer.
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1], position - 1)
            is FooterViewHolder -> holder.bind()
        }
    }

    /**
     * The header check runs first. With an empty list the count is 2, position 0 is the header,
     * and position 1 equals list.size + 1, so it is the footer.
     */
    override fun getItemViewType(position: Int): Int = when {
        isPositionHeader(position) -> TYPE_HEADER
        isPositionFooter(position) -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    override fun getItemCount(): Int {
        // Two extra rows around the list, so an empty list still shows the header and footer.
        return getBasicItemCount() + 1 + 1 // LIST + HEADER + FOOTER
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
    return position == 0
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: CompanyBase, position: Int) {
            with(itemView) {

                // getIdentifier returns 0 when the built name matches no drawable.
                var drawableId = resources.getIdentifier("ic_onibus_" + item.nameF.tlc(), "drawable", context.packageName)

                findViewById<JCropImageView>(R.id.favoriterow_bus).setImageResource(drawableId)
                findViewById<TextView>(R.id.favoriterow_company).text = item.name


                findViewById<LinearLayout>(R.id.favoriterow_container).setOnClickListener {

                    listener.invoke(item, findViewById<LinearLayout>(R.id.favoriterow_container))
                }

                findViewById<LinearLayout>(R.id.favoriterow_container).setOnLongClickListener {

                    // The flag is flipped on the item object itself before listenerFav runs.
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    item.favorite = !item.favorite
                    listenerFav.invoke(item)
                    true
                }

            }
        }

    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Header and footer show only what their layouts contain; bind sets nothing.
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
