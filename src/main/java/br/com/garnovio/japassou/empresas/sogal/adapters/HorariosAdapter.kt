/*
 * Feeds a RecyclerView with a list of Schedule rows mixed with AdView elements, framed by one
 * header and one footer position. Adapter positions are shifted by one against the list: position
 * 0 is the header, positions 1 to list.size map to list[position - 1], and list.size + 1 is the
 * footer. getItemViewType chooses a type from the position and the element's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element for its
 * holder. Item rows read the shared app state and the highlighted index pos, and hand every tap to
 * the callbacks given to the constructor.
 */
package br.com.garnovio.japassou.empresas.sogal.adapters

import android.graphics.Color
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
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.random
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.hideWithAnimation
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.models.backend.Schedule

import com.gigamole.library.PulseView
import com.google.android.gms.ads.AdView

/**
 * The list may only contain Schedule and AdView elements, since binding casts each element to one
 * of these two by its view type.
 */
@Suppress("UNCHECKED_CAST")
class HorariosAdapter(
        var list: MutableList<Any>,
        var filterListener: (term: Schedule) -> Unit,
        var routeListener: (term: Schedule) -> Unit,
        var shareListener: (term: Schedule) -> Unit,
        var findListener: (term: Schedule) -> Unit,
        var alarmListener: (term: Schedule, type: String) -> Unit,
        var showRouteListener: (term: Schedule) -> Unit
) : BaseHorariosAdapter() {

    /**
     * Each view type constant maps to its own layout and holder; any other value throws, so new
     * types must be added here and in getItemViewType together.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == TYPE_AD -> {
                val rootView: View = parent.inflate(R.layout.horario_ad)
                AdViewHolder(rootView)
            }
            viewType == TYPE_HEADER -> {
                val rootView: View = parent.inflate(R.layout.horario_header)
                HeaderViewHolder(rootView)
            }
            viewType == TYPE_ITEM -> {
                val rootView = parent.inflate(R.layout.horario_row2)
                ItemViewHolder(rootView)
            }
            viewType == TYPE_FOOTER -> {
                val rootView = parent.inflate(R.layout.horario_footer)
                FooterViewHolder(rootView)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    /**
     * Subtracting one skips the header, so item and ad holders receive the index into list rather
     * than the adapter position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
            is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
        }
    }

    /**
     * Header and footer are tested before the list is read because position 0 would index -1 and
     * position list.size + 1 would index past the end; with three elements, positions run 0 to 4,
     * 0 being the header and 4 the footer.
     */
    override fun getItemViewType(position: Int) = when {
        isPositionHeader(position) -> TYPE_HEADER
        isPositionFooter(position) -> TYPE_FOOTER
        list[position - 1] is AdView -> TYPE_AD
        else -> TYPE_ITEM
    }

    private val basicItemCount: Int get() = list.size

    /**
     * The two extra slots are the header and footer, so an empty list still yields a count of 2.
     */
    override fun getItemCount() = basicItemCount + 1 + 1  // Add extra length

    private fun isPositionHeader(position: Int) = position == 0

    private fun isPositionFooter(position: Int) = position == list.size + 1

    /**
     * Stores the list index to highlight and rebinds every row so the border colour of both the
     * old and new row is redrawn.
     */
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    /**
     * The header layout needs no data, so binding does nothing.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            with(itemView) {
            }
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holders are recycled, so every optional view is hidden first and then shown again only
         * when this schedule qualifies; without the reset, a previous row's buttons would leak
         * into this one.
         */
        fun bind(item: Schedule, position: Int) {
            with(itemView) {
                (findViewById(R.id.horariorow_btn_share) as ImageView).hide()
                (findViewById(R.id.horariorow_btn_find) as ImageView).hide()
                (findViewById(R.id.horariorow_btn_filter) as ImageView).hide()
                (findViewById(R.id.horariorow_info) as TextView).hide()
                (findViewById(R.id.horariorow_btn_gps) as PulseView).hide()
                (findViewById(R.id.horariorow_days) as TextView).hide()
                (findViewById(R.id.horariorow_error) as TextView).hide()
                (findViewById(R.id.horariorow_terminals_container) as ConstraintLayout).hide()

                (findViewById(R.id.horariorow_btn_find) as ImageView).setImageResource(R.drawable.ic_gps_map1)
                // The find button gets the alternate icon only on the schedule whose id equals
                // sharedID.
                if (app.internal.sharedID == item.id) (findViewById(R.id.horariorow_btn_find) as ImageView).setImageResource(R.drawable.ic_gps_map2)

                // For sharedBy 1 to 3, a schedule already in shares shows both share and find, and
                // any other shows share unless sharing is in progress; for 4, only find is shown
                // for shared schedules; any other value leaves both hidden.
                when (app.firebase.settings.sharedBy) {
                    1, 2, 3 -> {
                        if (app.internal.shares.keys.contains(item.id)) {
                            (findViewById(R.id.horariorow_btn_share) as ImageView).showWithAnimation()
                            (findViewById(R.id.horariorow_btn_find) as ImageView).showWithAnimation()
                        } else {
                            if (app.internal.isSharing) (findViewById(R.id.horariorow_btn_share) as ImageView).hideWithAnimation()
                            else (findViewById(R.id.horariorow_btn_share) as ImageView).showWithAnimation()
                        }
                    }
                    4 -> if (app.internal.shares.keys.contains(item.id)) (findViewById(R.id.horariorow_btn_find) as ImageView).showWithAnimation()
                }

                (findViewById(R.id.horariorow_hora) as TextView).text = item.hour
                (findViewById(R.id.horariorow_linha) as TextView).text = item.signpost
                (findViewById(R.id.horariorow_info) as TextView).text = ""
                (findViewById(R.id.horariorow_position) as TextView).text = "#${item.pos + 1}"
                (findViewById(R.id.horariorow_apd) as ImageView).showIf(item.apd == "S")

                // colorize returns a map whose keys must match the three read below; each cast
                // throws if a key is missing or holds another type.
                val colors = colorize(
                        item,
                        findViewById(R.id.horariorow_left_container) as RelativeLayout,
                        findViewById(R.id.horariorow_quando) as TextView,
                        app.currentCompany.toolbarColorID.asColor()
                )
                val colorForDivider = colors["colorForDivider"] as Int
                val myMilli = colors["myMilli"] as Long
                val itemMilli = colors["itemMilli"] as Long

                // The terminals strip shows the names of the first and last addresses, so a
                // schedule with a single address shows the same name twice.
                if (item.addresses.isNotEmpty()) {
                    (findViewById(R.id.horariorow_terminals_container) as ConstraintLayout).show()
                    (findViewById(R.id.horariorow_terminals_container) as ConstraintLayout).setOnClickListener {
                        showRouteListener(item)
                    }
                    (findViewById(R.id.horariorow_terminals_container) as ConstraintLayout).findViewById<TextView>(R.id.horariorow_terminal1).text = item.addresses.first().name.trim()
                    (findViewById(R.id.horariorow_terminals_container) as ConstraintLayout).findViewById<TextView>(R.id.horariorow_terminal2).text = item.addresses.last().name.trim()
                }

                // Sharing is only offered close to the scheduled time
                if (itemMilli !in myMilli - app.firebase.settings.timeLimitToShare.min()..myMilli + 2.min()) {
                    (findViewById(R.id.horariorow_btn_share) as ImageView).hide()
                }

                // The border view is a CardView in some layouts and a LinearLayout in others; it
                // is cleared first because of recycling, then coloured only when this row's list
                // index equals pos.
                if (findViewById<View>(R.id.horariorow_border) is CardView) {
                    (findViewById<View>(R.id.horariorow_border) as CardView?)?.setCardBackgroundColor(null)
                    if (pos == position) (findViewById<View>(R.id.horariorow_border) as CardView?)?.setCardBackgroundColor(colorForDivider)
                } else if (findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                    (findViewById<View>(R.id.horariorow_border) as LinearLayout?)?.setBackgroundColor(Color.TRANSPARENT)
                    if (pos == position) (findViewById<View>(R.id.horariorow_border) as LinearLayout?)?.setBackgroundColor(colorForDivider)
                }

                (findViewById(R.id.horariorow_btn_notification) as ImageView).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                (findViewById(R.id.horariorow_btn_notification) as ImageView).contentDescription = "o"
                // A stored alarm for this schedule gives the filled icon, marks the button with
                // "*" and copies the alarm's ID onto the item so the listener can act on it.
                if (app.user.alarms.containsKey(item.id)) {
                    (findViewById(R.id.horariorow_btn_notification) as ImageView).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    (findViewById(R.id.horariorow_btn_notification) as ImageView).contentDescription = "*"
                    item.alarmID = app.user.alarms[item.id]!!.alarmID
                }

                (findViewById(R.id.horariorow_btn_notification) as ImageView).setOnClickListener { view: View ->
                    when {
                        // The button's contentDescription holds the toggle state, "o" for no alarm
                        // and "*" for an alarm; a tap flips it, and switching on draws a fresh
                        // alarmID from the given range.
                        view.contentDescription == "o" -> {
                            (findViewById(R.id.horariorow_btn_notification) as ImageView).setImageResource(R.drawable.ic_notifications_grey_24dp)
                            view.contentDescription = "*"
                            item.alarmID = IntRange(7483640, 8483640).random()
                        }
                        view.contentDescription == "*" -> {
                            (findViewById(R.id.horariorow_btn_notification) as ImageView).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                            view.contentDescription = "o"
                        }
                    }
                    // The list index is stored on the item before the callback so the listener
                    // knows which row was tapped.
                    item.position = position
                    // The listener receives the state after the flip, "*" when an alarm was just
                    // set and "o" when it was cleared.
                    alarmListener(item, view.contentDescription.toString())
                }

                (findViewById(R.id.horariorow_btn_share) as ImageView).setOnClickListener {
                    // The share callback gets the list index on the item, as the alarm callback
                    // does.
                    item.position = position
                    shareListener(item)
                }

                (findViewById(R.id.horariorow_btn_find) as ImageView).setOnClickListener {
                    // The find callback also gets the list index on the item before it runs.
                    item.position = position
                    findListener(item)
                }

                (findViewById(R.id.horariorow_btn_route) as ImageView).setOnClickListener {
                    // Unlike the share, find and alarm taps, the route tap passes the item without
                    // setting its position.
                    routeListener(item)
                }
            }
        }
    }

    /**
     * The footer layout needs no data, so binding does nothing.
     */
    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            with(itemView) {
            }
        }
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) {
            with(itemView) {
                // The container is emptied first so that a recycled holder does not keep a
                // previous ad next to the new one.
                if ((findViewById(R.id.horarioad_container) as LinearLayout).childCount > 0) {
                    (findViewById(R.id.horarioad_container) as LinearLayout).removeAllViews()
                }
                // An AdView can only have one parent
                if (item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
                (findViewById(R.id.horarioad_container) as LinearLayout).addView(item)
            }
        }
    }
}
