/*
 * A RecyclerView adapter that shows a mixed list of Schedule entries and AdView objects between
 * one fixed header row and one fixed footer row. Adapter position 0 is the header and position
 * list.size+1 is the footer. Every position in between maps to list[position-1]. getItemViewType
 * picks the ad or item layout from the runtime type of that element, and onBindViewHolder casts to
 * the same type. Item rows read sharing settings, active shares and the company colour from app,
 * and pass button taps to the constructor callbacks.
 */
package br.com.garnovio.japassou.empresas.viamao.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseHorariosAdapter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.hideWithAnimation
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.models.backend.Schedule

import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.horario_ad.view.*
import kotlinx.android.synthetic.main.horario_row2.view.*

class HorariosAdapter(

        var list: List<Any>,
        var filterListener: ((Schedule) -> Unit),
        var routeListener: ((Schedule) -> Unit),
        var shareListener: ((Schedule) -> Unit),
        var findListener: ((Schedule) -> Unit),
        var showRouteListener: ((Schedule) -> Unit)

): BaseHorariosAdapter() {

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /**
         * Binds one Schedule at list index position.
         */
        fun bind(item: Schedule, position: Int) = with(itemView) {

            // Recycled views keep the previous row's visibility, so every optional control is
            // hidden first and shown again only when its condition below holds.
            horariorow_btn_share.hide()
            horariorow_btn_find.hide()
            horariorow_btn_route.hide()
            horariorow_btn_filter.hide()
            horariorow_info.hide()
            horariorow_btn_gps.hide()
            horariorow_days.hide()
            horariorow_error.hide()

            horariorow_terminals_container.hide()

            // The icon is reset on each bind so a recycled row does not keep the second icon when
            // this item is not the one matching sharedID.
            horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)

            if (app.internal.sharedID == item.id) {
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)
            }

            // With sharedBy 1 to 3, a row with an active share gets both share and find buttons,
            // and other rows get share only while the user is not sharing. With 4, only find
            // appears, and only for shared rows. Any other value leaves both hidden.
            when(app.firebase.settings.sharedBy){
                in arrayOf(1,2,3)->{
                    if(app.internal.shares.containsKey(item.id)){
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    }else {
                        if(!app.internal.isSharing){
                            horariorow_btn_share.showWithAnimation()
                        }else horariorow_btn_share.hideWithAnimation()
                    }
                }
                4->{
                    if(app.internal.shares.containsKey(item.id)){
                        horariorow_btn_find.showWithAnimation()
                    }
                }
            }

            horariorow_hora.text = item.hour
            horariorow_linha.text = item.signpost
            horariorow_info.show()
            horariorow_info.text = item.variantID
            horariorow_position.text = "#${item.pos+1}"
            horariorow_apd.showIf(item.apd == "S")
            // colorize returns an untyped map, so the three reads below throw if a key is missing
            // or holds another type.
            val colorize = colorize(item,
                    horariorow_left_container,
                    horariorow_quando,
                    asColor(app.currentCompany.toolbarColorID))
            val colorForDivider = colorize["colorForDivider"] as Int
            val myMilli = colorize["myMilli"] as Long
            val itemMilli = colorize["itemMilli"] as Long
            // Sharing is only offered for departures inside the allowed time window
            val timeRangeToShare = min(app.firebase.settings.timeLimitToShare)
            // The window runs from myMilli minus min(timeLimitToShare) to myMilli plus min(2),
            // inclusive. An itemMilli outside it hides the share button even if the sharedBy
            // branch showed it.
            if(!(myMilli-timeRangeToShare..myMilli+ min(2)).contains(itemMilli)){
                horariorow_btn_share.hide()
            }

            if (item.addresses.isNotEmpty()) {
                horariorow_terminals_container.show()
                horariorow_terminals_container.setOnClickListener {
                    showRouteListener(item)
                }
                // The first and last addresses act as the two ends of the route. With a single
                // address, both labels show the same name.
                horariorow_terminal1.text = item.addresses.first().name.trim()
                horariorow_terminal2.text = item.addresses.last().name.trim()
            }

            // The border may be a CardView or a LinearLayout depending on the layout used. Its
            // background is cleared first and coloured only when the pos field equals this row's
            // list index.
            when(horariorow_border){
                is CardView -> {
                    (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                    if(pos == position) (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
                is LinearLayout -> {
                    (horariorow_border as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                    if(pos == position) (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }

            horariorow_btn_share.setOnClickListener {
                // position here is the list index, not the adapter position, and is stored on the
                // item so the callback knows which row was tapped.
                item.position = position
                shareListener(item)
            }

            horariorow_btn_find.setOnClickListener {
                item.position = position
                findListener(item)

            }

            horariorow_btn_route.setOnClickListener {
                routeListener(item)
            }

        }
    }

    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind() = with(itemView) {

        }
    }

    inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind() = with(itemView) {

        }
    }

    inner class AdViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /**
         * An AdView can have only one parent, so it is removed from any earlier container before
         * being added here.
         */
        fun bind(item: AdView, position: Int) = with(itemView) {

            horarioad_container.apply { if(childCount > 0) horarioad_container.removeAllViews() }
            horarioad_container.apply { if(item.parent != null) (item.parent as ViewGroup).removeView(item) }
            horarioad_container.addView(item)

        }
    }

    // Any viewType other than the four constants throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder = when(viewType){
            TYPE_AD -> AdViewHolder(parent.inflate(R.layout.horario_ad))
            TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.horario_header))
            TYPE_ITEM -> ItemViewHolder(parent.inflate(R.layout.horario_row2))
            TYPE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.horario_footer))
            else-> throw RuntimeException("There is no type that matches the type $viewType " +
                    "make sure your using types correctly")
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions are shifted by one for the header. Header and footer binds ignore index, so
        // list[-1] is never read.
        val index = position -1
        when (holder) {
            is HeaderViewHolder-> holder.bind()
            is FooterViewHolder-> holder.bind()
            is ItemViewHolder-> holder.bind(list[index] as Schedule, index)
            is AdViewHolder-> holder.bind(list[index] as AdView, index)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            // Reached only for positions 1 to list.size, so position-1 is always a valid index.
            list[position-1] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount(): Int = list.size

    // One extra row for the header and one for the footer. An empty list still gives 2 rows.
    override fun getItemCount(): Int = getBasicItemCount() + 1 +1

    private fun isPositionHeader(position: Int): Boolean = position == 0
    private fun isPositionFooter(position: Int): Boolean = position == list.size+1

    // The whole list is redrawn because both the previously highlighted row and the new one must
    // change.
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

}
