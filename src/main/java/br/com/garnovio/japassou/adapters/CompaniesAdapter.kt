/*
 * Feeds a RecyclerView with a list of companies, framed by an ad banner header and a social-links
 * footer. getItemViewType splits positions into the header at 0, the footer at list.size + 1 and
 * company rows in between. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * maps a row position back to list[position - 1]. Rows show a company's name, colours and bus
 * icon, and route taps to the constructor callbacks; favourite toggles change the shared
 * CompanyBase object before listenerFav is called. Footer taps go to the no-argument callbacks,
 * which default to doing nothing.
 */
package br.com.garnovio.japassou.adapters

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.CompanyBase

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.company_footer.view.*
import kotlinx.android.synthetic.main.company_header.view.*
import kotlinx.android.synthetic.main.company_row.view.*
import kotlinx.android.synthetic.main.company_row_title.view.*

class CompaniesAdapter(
    var activity: Activity,
    private val list: List<CompanyBase>,
    var listener: (CompanyBase, View) -> Unit,
    var listenerFav: (CompanyBase) -> Unit,
    var listenerTickets: (CompanyBase) -> Unit,
    var listenerWhatsapp: () -> Unit = {},
    var listenerFacebook: () -> Unit = {},
    var listenerOthers: () -> Unit = {},
    var listenerInstagram: () -> Unit = {},
    var listenerLink: () -> Unit = {}
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var app: JPApplication = App()
    val viewPool = RecyclerView.RecycledViewPool()
    var expandedPosition: Int = -1

    // View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
    // value makes onCreateViewHolder throw.
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
        const val TYPE_TITLE = 3
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return when (viewType) {
            TYPE_ITEM -> {
                ItemViewHolder(parent.inflate(R.layout.company_row))
            }

            TYPE_TITLE -> {
                TitleViewHolder(parent.inflate(R.layout.company_row_title))
            }

            TYPE_HEADER -> {
                HeaderViewHolder(parent.inflate(R.layout.company_header))
            }

            TYPE_FOOTER -> {
                FooterViewHolder(parent.inflate(R.layout.company_footer))
            }

            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }

    }

    // Dispatches on the holder class rather than on the view type, so each branch relies on
    // onCreateViewHolder having built the holder that matches the position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind()
            }

            is ItemViewHolder -> {
                // Subtracting one skips the header; with three companies, positions 1 to 3 read
                // indices 0 to 2.
                val index = position - 1
                val item = list[index]
                holder.bind(item, index)
            }

            is TitleViewHolder -> {
                val index = position - 1
                val item = list[index]
                holder.bind(item as String, index)
            }

            is FooterViewHolder -> {
                holder.bind()
            }

        }
    }

    // Any position that is neither the header nor the footer is reported as an item row.
    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    // items plus one header and one footer
    override fun getItemCount(): Int {
        // With three companies this gives 5: the header, three rows and the footer.
        return getBasicItemCount() + 1 + 1
    }

    // The footer follows the last row, so with three companies it sits at position 4; an empty
    // list puts it at 1, straight after the header.
    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Builds and starts loading a fresh banner on each bind, then destroys any AdView already
         * in the slot and clears the slot before adding the new one, so the container holds one
         * banner after every bind.
         */
        fun bind() {
            val v = itemView
            val banner = AdView(v.context)
            banner.adUnitId = R.string.ad_main_banner.asString()
            banner.adSize = AdSize.BANNER
            val adRequest = AdRequest.Builder().build()
            banner.loadAd(adRequest)
            if (v.companyheader_ad.childCount > 0) {
                for (c in 0 until v.companyheader_ad.childCount)
                    (v.companyheader_ad.getChildAt(c) as? AdView)?.destroy()
                v.companyheader_ad.removeAllViews()
            }
            v.companyheader_ad.addView(banner)
        }
    }


    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Listeners are set again on every bind; each one forwards to a callback given to the
         * constructor.
         */
        fun bind() {
            val v = itemView

            v.companyfooter_facebook.setOnClickListener {
                listenerFacebook()
            }


            v.companyfooter_whatsapp.setOnClickListener {
                listenerWhatsapp()
            }

            v.companyfooter_others.setOnClickListener {
                listenerOthers()

            }
        }
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        fun bind(item: String, i: Int) {
            val v = itemView
            // Only the title bound with index 0 gets the 8dp top margin; requestLayout makes the
            // changed margin take effect.
            if (i == 0) {
                val cl2 = v.companyrow_title.layoutParams as ViewGroup.MarginLayoutParams
                cl2.setMargins(0, 8.dp(), 0, 0)
                v.companyrow_title.requestLayout()
            }
            v.companyrow_title.text = item

        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: CompanyBase, i: Int) {
            val v = itemView

            // Holders are reused, so both branches reset what an earlier row may have changed:
            // favourites only pass the container to hide(), while other rows set it back to
            // VISIBLE and refill every view.
            if (item.favorite) {
                v.companyrow_container.hide()
            } else {
                v.companyrow_container.visibility = View.VISIBLE
                v.companyrow_nome.text = item.name

                // These are the inactive colours, with no bus. Active items overwrite the text
                // colour, the bus and its overlay below.
                v.companyrow_nome.setTextColor(R.color.white_smoke.asColor())
                v.companyrow_back.setBackgroundColor(R.color.grey_400.asColor())
                v.companyrow_bus.setImageDrawable(null)
                v.companyrow_bus_overflow.background = null


                //Nao favoritos e ativados
                if (item.active) {
                    v.companyrow_nome.setTextColor(R.color.white.asColor())
                    // primaryColor must be a string that Color.parseColor accepts, such as
                    // #RRGGBB, or the call throws IllegalArgumentException. The overlay is then
                    // drawn at half alpha over the bus image.
                    v.companyrow_bus_overflow.setBackgroundColor(
                        Color.parseColor(
                            item.primaryColor
                        )
                    )
                    v.companyrow_bus_overflow.alpha = 0.5f
                    // The drawable name is built from nameF passed through tlc(); getIdentifier
                    // returns 0 when no drawable has that name.
                    val identifier =
                        v.context.resources.getIdentifier(
                            "ic_onibus_" + item.nameF.tlc() + "_with_background",
                            "drawable",
                            v.context.packageName
                        )
                    v.companyrow_bus.setImageResource(identifier)

                    //Click to Favorite
                    v.companyrow_fav.setOnClickListener {
                        // Flips the flag on the list's own CompanyBase object, then hands that
                        // object to listenerFav; the adapter does not rebind the row itself.
                        item.favorite = !item.favorite
                        listenerFav(item)
                    }

                    // A long press on the row performs the same toggle as the pin button;
                    // returning true consumes the event, so no normal click follows.
                    v.companyrow_back.setOnLongClickListener {
                        item.favorite = !item.favorite
                        listenerFav(item)
                        return@setOnLongClickListener true
                    }

                } else {
                    // Clears listeners that a recycled holder may still carry from an active row,
                    // so inactive companies cannot be toggled.
                    v.companyrow_fav.setOnClickListener(null)
                    v.companyrow_back.setOnLongClickListener(null)
                }

                val cl = v.companyrow_container.layoutParams as ViewGroup.MarginLayoutParams
                // Every visible row gets its 8dp left, top and right margins set again on each
                // bind.
                cl.setMargins(8.dp(), 8.dp(), 8.dp(), 0)

                val img =
                    if (item.favorite)
                        R.drawable.ic_pin_white_24dp
                    else
                        R.drawable.ic_pinoff_black_24dp

                v.companyrow_fav.setImageDrawable(img.asDrawable())

                //click item
                v.companyrow_back.setOnClickListener {
                    // Every visible row, active or not, reports a tap together with its container
                    // view, so the caller receives that view as well as the company.
                    listener(item, v.companyrow_container)
                }

            }
        }
    }
}
