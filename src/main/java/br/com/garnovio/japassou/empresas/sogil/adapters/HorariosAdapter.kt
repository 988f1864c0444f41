/*
 * Drives a RecyclerView that shows a mixed list in which each entry is a Schedule row, a String
 * section title or an AdView, with one extra header row before the list and one extra footer row
 * after it. getItemViewType maps an adapter position to a view type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts list[position - 1] to the type that
 * getItemViewType checked. Schedule rows read shared app state (app.internal,
 * app.firebase.settings, app.user) to decide which buttons to show. Each button click sets
 * item.position and then calls the matching constructor callback. updateFilters changes filtered,
 * groupped and pos and then redraws every row.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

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
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Schedule
import com.google.android.gms.ads.AdView
import kotlinx.android.synthetic.main.horario_ad.view.*
import kotlinx.android.synthetic.main.horario_divider.view.*
import kotlinx.android.synthetic.main.horario_row2.view.*

class HorariosAdapter(var list: List<Any>,
                      var filterListener: (hr: Schedule) -> Unit,
                      var routeListener: (hr: Schedule) -> Unit,
                      var shareListener: (hr: Schedule) -> Unit,
                      var findListener: (hr: Schedule) -> Unit,
                      var alarmListener: (hr: Schedule, c: String) -> Unit,
                      var gpsListener: (hr: Schedule) -> Unit,
                      var showRouteListener: (hr: Schedule) -> Unit)
    : BaseHorariosAdapter()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder
    {
        // Only the five types returned by getItemViewType can arrive here, so any other value
        // throws a RuntimeException.
        val viewHolder = when (viewType)
        {
            TYPE_AD -> AdViewHolder(parent.inflate(R.layout.horario_ad))
            TYPE_DIVIDER -> DividerViewHolder(parent.inflate(R.layout.horario_divider))
            TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.horario_header))
            TYPE_ITEM -> ItemViewHolder(parent.inflate(R.layout.horario_row2))
            TYPE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.horario_footer))
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }

        return viewHolder
    }
    // Each cast matches the check that getItemViewType made for the same position, so a holder
    // always receives the kind of entry its layout was built for.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Position 0 is the header, so list entries are shifted by one
        when (holder)
        {
            is HeaderViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
            is DividerViewHolder -> holder.bind(list[position - 1] as String, position - 1)
            is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
            is FooterViewHolder -> holder.bind()
        }
    }

    override fun getItemViewType(position: Int): Int
    {
        // Header and footer are checked before the list is touched, because position 0 would
        // otherwise read list[-1] and the last position would read list[size]. With 3 entries the
        // count is 5: position 0 is the header, positions 1 to 3 map to list[0] to list[2], and
        // position 4 is the footer.
        val viewType = when
        {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            list[position - 1] is AdView -> TYPE_AD
            list[position - 1] is String -> TYPE_DIVIDER
            else -> TYPE_ITEM
        }
        return viewType
    }
    // Adds one row for the header and one for the footer.
    override fun getItemCount(): Int = getBasicItemCount() + 1 + 1
    private fun getBasicItemCount(): Int = list.size
    // When g is omitted it defaults to false, so any call without it clears grouping. p is
    // compared with the list index (position - 1) of each row, not with the adapter position, and
    // notifyDataSetChanged rebinds every row so the filter button and the highlight update.
    fun updateFilters(f: Boolean, p: Int, g: Boolean = false)
    {
        filtered = f
        groupped = g
        pos = p
        notifyDataSetChanged()
    }
// Position
    private fun isPositionHeader(pos: Int) = pos == 0
    // The footer sits just past the last list entry, at index size + 1.
    private fun isPositionFooter(pos: Int) = pos == getBasicItemCount() + 1
// ViewHolders
    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        fun bind() = with (itemView) {}
    }
    inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        fun bind() = with (itemView) {}
    }
    inner class DividerViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        fun bind(item: String, position: Int) = with (itemView) {
            horariorow_title.text = item.tuc()
        }
    }
    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        fun bind(item: Schedule, position: Int) = with (itemView) {
            // Holders are recycled, so every optional widget is hidden first. Otherwise a button
            // or label that was shown for an earlier schedule would stay visible on this one.
            horariorow_btn_share.hide()
            horariorow_btn_find.hide()
            horariorow_info.hide()
            horariorow_btn_gps.hide()
            horariorow_days.hide()
            horariorow_error.hide()
            horariorow_terminals_container.hide()
            // The icon is reset to the default, then swapped only for the schedule whose id equals
            // sharedID.
            horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
            if (app.internal.sharedID == item.id) horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)

// Status
            when (app.firebase.settings.sharedBy)
            {
                // For sharedBy 1 to 3, a schedule already in shares shows both share and find.
                // Otherwise share is shown only while nothing is being shared and is hidden while
                // sharing is active. For 4, only find appears, and only for shared schedules. Any
                // other value leaves both buttons hidden from the reset above.
                1,2,3 -> {
                    if (app.internal.shares.keys.contains(item.id))
                    {
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    }
                    else if (!app.internal.isSharing) { horariorow_btn_share.showWithAnimation() }
                    else if (app.internal.isSharing) { horariorow_btn_share.hideWithAnimation() }
                }
                4 -> if (app.internal.shares.keys.contains(item.id)) { horariorow_btn_find.showWithAnimation() }
            }
            horariorow_hora.text = item.hour
            horariorow_linha.text = item.signpost.trimEnd()
            horariorow_info.text = ""
            horariorow_position.text = "#${item.pos +1}"
            horariorow_apd.showIf(item.apd == "S")
            // colorize returns a map whose entries are read back by key and cast to Int or Long.
            val pair = colorize(item, horariorow_left_container, horariorow_quando, app.currentCompany.toolbarColorID.asColor())
            val colorForDivider = pair["colorForDivider"] as Int
            val myMilli = pair["myMilli"] as Long
            val itemMilli = pair["itemMilli"] as Long
            // The first and last address names label the route ends. With a single address both
            // labels show the same name.
            if (item.addresses.isNotEmpty()) with (horariorow_terminals_container) {
                show()
                setOnClickListener { showRouteListener(item) }
                horariorow_terminal1.text = item.addresses.first().name.trim()
                horariorow_terminal2.text = item.addresses.last().name.trim()
            }
            // The border is cleared before it is painted, so a recycled holder never keeps an old
            // highlight. Only the row whose list index equals pos gets colorForDivider.
            if (horariorow_border is CardView) {
                (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                if (this@HorariosAdapter.pos == position) {
                    (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
            } else if (horariorow_border is LinearLayout) {
                (horariorow_border as? LinearLayout)?.setBackgroundColor(0)
                if (this@HorariosAdapter.pos == position) {
                    (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }
            // This check runs after the status block, so it overrides any show there. Share stays
            // visible only if itemMilli lies in the inclusive range from myMilli minus
            // timeLimitToShare.min() to myMilli plus 2.min().
            if (!(myMilli-(app.firebase.settings.timeLimitToShare.min())..myMilli+(2.min())).contains(itemMilli)) horariorow_btn_share.hide()
            horariorow_btn_filter.showIf(!filtered)
            horariorow_btn_filter.setOnClickListener {
                filterListener(item)
            }
            // contentDescription holds the alarm state for the click handler: "o" means no alarm
            // and "*" means an alarm is set. It is reset on every bind so a recycled row starts
            // from "o".
            horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            horariorow_btn_notification.contentDescription = "o"
            if (app.user.alarms.containsKey(item.id)) {
                horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                horariorow_btn_notification.contentDescription = "*"
                // The saved alarm's alarmID is assigned to the item, so a later toggle passes the
                // existing id to alarmListener.
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }
            // Turning the alarm on assigns a fresh random alarmID taken from 7483640..8483640.
            // Turning it off keeps the current id. The listener then receives the new state
            // string, "*" or "o".
            horariorow_btn_notification.setOnClickListener { view ->
                if (view.contentDescription == "o") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    view.contentDescription = "*"
                    item.alarmID = (7483640..8483640).random()
                } else if (view.contentDescription == "*") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    view.contentDescription = "o"
                }
                // Before each callback, item.position is set to this row's list index so the
                // listener can locate the row.
                item.position = position
                this@HorariosAdapter.alarmListener(item, view.contentDescription.toString())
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
                item.position = position
                this@HorariosAdapter.routeListener(item)
            }

            // The gps button is shown and pulses only when the schedule has at least one car.
            // Otherwise it stays hidden from the reset.
            if (item.cars.isNotEmpty())
            {
                horariorow_btn_gps.show()
                horariorow_btn_gps.startPulse()
            }
            horariorow_btn_gps.setOnClickListener {
                item.position = position
                gpsListener(item)
            }
        }
    }
    inner class AdViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) = with (itemView) {
            // The same AdView object can be bound again after recycling. It is removed from any
            // current parent before it is added, because Android throws IllegalStateException when
            // a View already has a parent. The container is emptied first so it holds only this
            // ad.
            if (horarioad_container.childCount > 0) horarioad_container.removeAllViews()
            if (item.parent != null) (item.parent as ViewGroup).removeView(item)
            horarioad_container.addView(item)
        }
    }
}
