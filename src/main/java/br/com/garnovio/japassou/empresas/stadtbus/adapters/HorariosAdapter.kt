/*
 * Binds a mixed list of Schedule rows and AdView instances into a RecyclerView, with one header
 * row before the list and one footer row after it. getItemViewType picks the row kind from the
 * position and the runtime class of the element, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder reads the element at position minus one. Each schedule row shows or hides
 * its buttons from app-wide sharing settings, active shares, saved alarms and a time window, and
 * sends clicks to the listener lambdas passed to the constructor. updateFilters stores a selected
 * index and redraws every row so that row is highlighted.
 */
package br.com.garnovio.japassou.empresas.stadtbus.adapters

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
import br.com.garnovio.japassou.extensions.random
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.models.backend.Schedule

import com.google.android.gms.ads.AdView

import khronos.Dates

import kotlinx.android.synthetic.main.horario_ad.view.*
import kotlinx.android.synthetic.main.horario_row2.view.*

class HorariosAdapter(var list: List<Any>,
                      var filterListener: (d: Schedule) -> Unit,
                      var routeListener: (d: Schedule) -> Unit,
                      var shareListener: (d: Schedule) -> Unit,
                      var findListener: (d: Schedule) -> Unit,
                      var alarmListener: (d: Schedule, op: String) -> Unit,
                      var gpsListener: (d: Schedule) -> Unit,
                      var showRouteListener: (d: Schedule) -> Unit) : BaseHorariosAdapter() {


    // Each view type returned by getItemViewType needs its own branch here, because an unmatched
    // type throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_AD -> {
                val view = parent.inflate(R.layout.horario_ad)
                AdViewHolder(view)
            }
            TYPE_HEADER -> {
                val view = parent.inflate(R.layout.horario_header)
                HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = parent.inflate(R.layout.horario_row2)
                ItemViewHolder(view)
            }
            TYPE_FOOTER -> {
                val view = parent.inflate(R.layout.horario_footer)
                FooterViewHolder(view)
            }
            else -> {
                throw RuntimeException("There is no type that matches the type " + viewType + " make sure your using types correctly")
            }
        }
    }

    // Adapter positions are shifted by one because of the header row
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad and item rows cast the element to the class getItemViewType tested, so the list must
        // hold only Schedule and AdView objects.
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
            is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
        }
    }

    // The header and footer checks come before the list lookup, so position 0 never reads list[-1]
    // and position list.size + 1 never reads past the end. For a three-element list, positions 1
    // to 3 map to indexes 0 to 2.
    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            list[position - 1] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    // One extra slot for the header and one for the footer, so an empty list still gives two rows.
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    // pos is compared with the list index passed to ItemViewHolder.bind, not the adapter position,
    // so callers pass an index without the header offset. The full redraw repaints both the old
    // and the new highlighted row.
    fun updateFilters(pos: Int) {
        this.pos = pos
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The header layout is shown as inflated, and nothing is bound to it.
         */
        fun bind() = with(itemView) {

        }

    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() = with(itemView) {

        }

    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: AdView, position: Int) = with(itemView) {

            // Clears any ad left in this recycled holder from an earlier bind before the new one
            // is attached.
            if (horarioad_container.childCount > 0)
                horarioad_container.removeAllViews()

            // An AdView can only have one parent, detach it before re-adding
            if (item.parent != null)
                (item.parent as ViewGroup).removeView(item)

            horarioad_container.addView(item)
        }

    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Schedule, position: Int) = with(itemView) {

            // Every optional control is hidden first because holders are recycled. The branches
            // below only show what applies to this item, so without this reset buttons from a
            // previous row would stay visible.
            horariorow_btn_share.hide()
            horariorow_btn_find.hide()
            horariorow_btn_filter.hide()
            horariorow_btn_gps.hide()
            horariorow_days.hide()
            horariorow_error.hide()

            horariorow_terminals_container.hide()

            // The find icon is reset to its default and switched only when this item's id equals
            // app.internal.sharedID.
            horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)

            if (app.internal.sharedID == item.id) {
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)
            }

            // For sharedBy 1 to 3, an item already in shares gets both share and find. Otherwise
            // share is offered only while nothing is being shared. For 4, only find is shown, and
            // only for shared items. Any other value leaves both hidden.
            when (app.firebase.settings.sharedBy) {
                in arrayOf(1, 2, 3) -> {
                    if (app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    } else if (!app.internal.isSharing) {
                        horariorow_btn_share.showWithAnimation()
                    } else {
                        horariorow_btn_share.hideWithAnimation()
                    }
                }
                4 -> {
                    if (app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_find.showWithAnimation()
                    }

                }

            }

            horariorow_hora.text = item.hour
            horariorow_linha.text = item.signpost
            horariorow_info.text = item.via
            horariorow_position.text = "#" + (item.pos + 1)
            horariorow_apd.showIf(item.apd == "S")
            // colorize returns an untyped map, so the keys read below must match the ones it
            // fills, or the casts fail.
            val map = this@HorariosAdapter.colorize(item, horariorow_left_container,
                    horariorow_quando, app.currentCompany.toolbarColorID.asColor())
            val colorForDivider = map["colorForDivider"] as Int
            val myMilli = map["myMilli"] as Long
            val itemMilli = map["itemMilli"] as Long

            if (item.addresses.isNotEmpty()) {
                horariorow_terminals_container.show()
                horariorow_terminals_container.setOnClickListener {
                    showRouteListener(item)
                }
                // The first and last addresses give the two endpoints; with a single address both
                // fields show the same name.
                horariorow_terminal1.text = item.addresses.first().name.trim()
                horariorow_terminal2.text = item.addresses.last().name.trim()
            }

            // Share stays visible only when itemMilli falls between timeLimitToShare.min() before
            // myMilli and 2.min() after it. This runs after the sharedBy block, so it can hide a
            // button that block just showed.
            if (itemMilli !in (myMilli - (app.firebase.settings.timeLimitToShare.min())..
                            myMilli + (2.min()))) {
                horariorow_btn_share.hide()
            }

            // The background is cleared before the pos check because the holder may come from a
            // highlighted row. The border view is handled as either a CardView or a LinearLayout.
            if (horariorow_border is CardView) {
                (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                if (pos == position) {
                    (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
            } else if (horariorow_border is LinearLayout) {
                (horariorow_border as? LinearLayout)?.setBackgroundColor(0)
                if (pos == position) {
                    (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }

            // The content description holds the alarm state: "o" = off, "*" = on
            horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            horariorow_btn_notification.contentDescription = "o"
            // An existing alarm restores the filled icon and copies its alarmID onto the item, so
            // alarmListener gets that id when the alarm is switched off.
            if (app.user.alarms.containsKey(item.id)) {
                horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                horariorow_btn_notification.contentDescription = "*"
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            // Each click flips the icon and the marker, then passes the new marker to
            // alarmListener. Switching on assigns a fresh random alarmID from the range shown.
            horariorow_btn_notification.setOnClickListener {
                if (it.contentDescription == "o") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    item.alarmID = (7483640..8483640).random()
                } else if (it.contentDescription == "*") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                // The list index is stored on the item before each listener call, so the receiver
                // knows which row raised it.
                item.position = position
                alarmListener(item, it.contentDescription.toString())
            }

            horariorow_btn_share.setOnClickListener {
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

            // The GPS button is shown and pulses only when the item has cars and itemMilli is
            // earlier than Dates.today.time.
            if (item.cars.isNotEmpty() && itemMilli < Dates.today.time) {
                horariorow_btn_gps.show()
                horariorow_btn_gps.startPulse()
            }

            horariorow_btn_gps.setOnClickListener {
                item.position = position
                gpsListener(item)
            }

        }

    }

}
