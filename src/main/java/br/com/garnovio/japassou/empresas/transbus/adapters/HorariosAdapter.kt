/*
 * Renders a list of bus schedules in a RecyclerView with a fixed header row first, a fixed footer
 * row last, and the list's Schedule and AdView entries in between. getItemCount, getItemViewType
 * and onBindViewHolder all use the same layout: adapter position p maps to list index p - 1.
 * ItemViewHolder fills one schedule row from the Schedule and from app state such as shares,
 * alarms and settings. It sends user taps out through the constructor callbacks. updateFilters
 * changes the inherited pos and redraws every row, so the border highlight moves to the matching
 * row.
 */
package br.com.garnovio.japassou.empresas.transbus.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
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

import com.gigamole.library.PulseView
import com.google.android.gms.ads.AdView

/**
 * The list may mix Schedule and AdView objects, and each position is typed at runtime. Each
 * callback receives the tapped Schedule, and alarmListener also receives the new toggle state as
 * "o" or "*".
 */
class HorariosAdapter(
    var list: MutableList<Any>,
    var filterListener: (Schedule) -> Unit,
    var routeListener: (Schedule) -> Unit,
    var shareListener: (Schedule) -> Unit,
    var findListener: (Schedule) -> Unit,
    var alarmListener: (Schedule, String) -> Unit,
    var gpsListener: (Schedule) -> Unit,
    var showRouteListener: (Schedule) -> Unit

) : BaseHorariosAdapter() {

    /**
     * Each view type constant from the base class gets its own layout and holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == TYPE_AD) {
            val view = parent.inflate(R.layout.horario_ad)
            holder = AdViewHolder(view)
        } else if (viewType == TYPE_HEADER) {
            val view = parent.inflate(R.layout.horario_header)
            holder = HeaderViewHolder(view)
        } else if (viewType == TYPE_ITEM) {
            val view = parent.inflate(R.layout.horario_row2)
            holder = ItemViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = parent.inflate(R.layout.horario_footer)
            holder = FooterViewHolder(view)
        } else {
            // Fails loudly on any view type that getItemViewType does not produce, so there is no
            // blank row.
            throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the header, so list entries are shifted by one
        if (holder is ItemViewHolder) {
            holder.bind(list[position - 1] as Schedule, position - 1)
        } else if (holder is HeaderViewHolder) {
            holder.bind()
        } else if (holder is FooterViewHolder) {
            holder.bind()
        } else if (holder is AdViewHolder) {
            // Only an AdView list entry reaches here, because getItemViewType returned TYPE_AD for
            // it.
            holder.bind(list[position - 1] as AdView, position - 1)

        }
    }


    /**
     * Header and footer are checked first because they have no list entry, and position 0 would
     * index list[-1]. With three entries, positions are header 0, rows 1 to 3 and footer 4.
     */
    override fun getItemViewType(position: Int): Int {
        if (isPositionHeader(position))
            return TYPE_HEADER

        if (isPositionFooter(position))
            return TYPE_FOOTER

        if (list[position - 1] is AdView)
            return TYPE_AD

        return TYPE_ITEM

    }

    /**
     * Counts only list entries, without the header and footer rows.
     */
    private fun getBasicItemCount(): Int {
        return list.size
    }


    /**
     * Adds one row each for header and footer. An empty list still shows two rows.
     */
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }


    /**
     * The footer follows the last list entry. With list.size 3 it sits at position 4.
     */
    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    /**
     * pos holds a list index, not an adapter position, because ItemViewHolder compares it with
     * position - 1. Redrawing every row clears the old highlight and draws the new one.
     */
    fun updateFilters(pos: Int) {
        this.pos = pos
        notifyDataSetChanged()
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }


    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
        }

    }

    /**
     * Puts an existing AdView object into the recycled row's container rather than inflating a new
     * one.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: AdView, position: Int) {
            // Clears out any ad left in the container by this holder's earlier binding.
            if (itemView.findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0) {
                itemView.findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
            }

            // A View can have only one parent, so addView would throw if the ad were still in
            // another row's container.
            if (item.parent != null) {
                (item.parent as ViewGroup).removeView(item)
            }

            itemView.findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
        }
    }

    /**
     * Rows are recycled, so every bind must reset each view it may have changed for an earlier
     * schedule.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Schedule, position: Int) {


            // Starts from a known state where every optional control is hidden. The later branches
            // show only what applies to this schedule.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
            itemView.findViewById<TextView>(R.id.horariorow_days).hide()
            itemView.findViewById<TextView>(R.id.horariorow_error).hide()
            itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()


            // Resets to the default icon first, so a recycled row does not keep the alternate icon
            // from another schedule.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find)
                .setImageResource(R.drawable.ic_gps_map1)
            if (app.`internal`.sharedID == item.id)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find)
                    .setImageResource(R.drawable.ic_gps_map2)

            // For values 1 to 3, the share button shows unless another share is already active. A
            // schedule already being shared also shows the find button. For 4, only find can
            // appear. Any other value leaves both hidden.
            when (val sharedBy = app.firebase.settings.sharedBy) {
                1, 2, 3 -> {
                    if (app.`internal`.shares.keys.contains(item.id)) {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_find)
                            .showWithAnimation()
                    } else if (!app.`internal`.isSharing) {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                    } else {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share)
                            .hideWithAnimation()
                    }
                }
                4 -> {
                    if (app.`internal`.shares.keys.contains(item.id))
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_find)
                            .showWithAnimation()
                }
            }


            // The time, signpost and via text are written on every bind, so no stale text survives
            // recycling.
            itemView.findViewById<TextView>(R.id.horariorow_hora).text = item.hour
            itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.signpost
            itemView.findViewById<TextView>(R.id.horariorow_info).text = item.via
            // Shows a 1-based number, so pos 0 displays as "#1".
            itemView.findViewById<TextView>(R.id.horariorow_position).text = "#${item.pos + 1}"
            // The icon shows only when apd is exactly "S".
            itemView.findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

            // The returned map gives the divider color and two time values used below for the
            // share window.
            val map =
                colorize(
                    item,
                    itemView.findViewById<RelativeLayout>(R.id.horariorow_left_container),
                    itemView.findViewById<TextView>(R.id.horariorow_quando), app.currentCompany.toolbarColorID.asColor()
                )

            // The casts expect the map to hold these keys with Int and Long values, or the bind
            // throws.
            val colorForDivider = map["colorForDivider"] as Int
            val myMilli = map["myMilli"] as Long
            val itemMilli = map["itemMilli"] as Long

            // The container stays hidden from the reset above when there are no addresses.
            if (item.addresses.isNotEmpty()) {
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container)
                    .setOnClickListener {
                        showRouteListener.invoke(item)
                    }

                // The first and last addresses are the two ends. With a single address, both
                // labels show the same name.
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container)
                    .findViewById<TextView>(R.id.horariorow_terminal1).text =
                    item.addresses.first().name.trim()

                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container)
                    .findViewById<TextView>(R.id.horariorow_terminal2).text =
                    item.addresses.last().name.trim()
            }


            // Sharing is only offered for departures inside the allowed time window around now
            if ((myMilli - app.firebase.settings.timeLimitToShare.min()..myMilli + 2.min()).contains(itemMilli))
            else itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()


            // The border view may be a CardView or a LinearLayout depending on the layout, and
            // each needs its own color setter. The color is cleared first so recycled rows lose an
            // old highlight.
            if (itemView.findViewById<View>(R.id.horariorow_border) is CardView) {

                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)
                    ?.setCardBackgroundColor(null)

                // position is the list index, matching the value that updateFilters stores in pos.
                if (pos == position) {

                    (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)
                        ?.setCardBackgroundColor(colorForDivider)

                }
            } else if (itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {

                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)
                    ?.setBackgroundColor(0)

                if (pos == position) {

                    (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)
                        ?.setBackgroundColor(colorForDivider)

                }


            }


            // The default is the "no alarm" icon and description. The check below switches to the
            // "alarm set" state when the user already has an alarm for this schedule.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification)
                .setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription =
                "o"

            if (app.user.alarms.containsKey(item.id)) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification)
                    .setImageResource(R.drawable.ic_notifications_grey_24dp)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription =
                    "*"
                // The !! depends on the containsKey check just above. Copying the stored alarmID
                // lets a later toggle off refer to that same alarm.
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            // The content description tracks the toggle state: "o" = no alarm, "*" = alarm set
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification)
                .setOnClickListener { view: View ->
                    if (view.contentDescription == "o") {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_notification)
                            .setImageResource(R.drawable.ic_notifications_grey_24dp)
                        view.contentDescription = "*"
                        // A fresh random id from this range is drawn each time the alarm is
                        // switched on. Switching off keeps the current id, so the listener gets
                        // the alarm to cancel.
                        item.alarmID = (7483640..8483640).random()

                    } else if (view.contentDescription == "*") {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_notification)
                            .setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        view.contentDescription = "o"
                    }
                    // Records the list index on the Schedule before the callback, so the receiver
                    // knows which row changed.
                    item.position = position
                    alarmListener.invoke(item, view.contentDescription.toString())


                }


            // Share and find also store the row index before calling out.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {

                item.position = position
                shareListener(item)

            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                item.position = position
                findListener(item)

            }


            // Unlike the other buttons, the route callback does not update item.position.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {

                routeListener(item)

            }

            // The GPS control shows and pulses only when the schedule has cars. Otherwise it stays
            // hidden from the reset at the top.
            if (item.cars.isNotEmpty()) {
                itemView.findViewById<PulseView>(R.id.horariorow_btn_gps)
                    .show()
                itemView.findViewById<PulseView>(R.id.horariorow_btn_gps)
                    .startPulse()
            }


            // The listener is attached on every bind, but it can only be tapped when the control
            // is visible.
            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps)
                .setOnClickListener {

                    item.position = position
                    gpsListener(item)
                }


        }

    }


}
