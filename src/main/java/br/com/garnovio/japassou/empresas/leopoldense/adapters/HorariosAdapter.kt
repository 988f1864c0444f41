/*
 * Shows schedule rows mixed with ad views in a RecyclerView, with a header at position 0 and a
 * footer after the last list entry. Adapter positions are one ahead of list indices, so view type
 * lookup and binding subtract one, and each entry's runtime type (AdView or Schedule) picks its
 * holder. Each schedule row first hides its optional controls and then reveals share, find and
 * terminal views from app sharing state and the time window. It also highlights the row whose
 * index equals pos and sends clicks to the constructor callbacks. updateFilters moves the
 * highlight and rebinds every row.
 */
package br.com.garnovio.japassou.empresas.leopoldense.adapters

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

import kotlinx.android.synthetic.main.horario_ad.view.*
import kotlinx.android.synthetic.main.horario_row2.view.*

class HorariosAdapter(
    var list: List<Any>,
    var filterListener: (Schedule) -> Unit,
    var routeListener: (Schedule) -> Unit,
    var shareListener: (Schedule) -> Unit,
    var findListener: (Schedule) -> Unit,
    var alarmListener: (Schedule, String) -> Unit,
    var showRouteListener: (Schedule) -> Unit
) : BaseHorariosAdapter() {

    // List size plus one header and one footer; with 5 entries this gives 7 positions. An empty
    // list gives 2, so only the header and footer are shown.
    override fun getItemCount(): Int {
        return if (basicItemCount() == 0) {
            2
        } else {
            basicItemCount() + 1 + 1
        }
    }

    private fun isPositionFooter(position: Int): Boolean {
        // The footer follows the last entry after the header offset: a 3-entry list puts it at
        // position 4.
        return position == list.size + 1
    }

    // p is a list index (adapter position minus one), compared with the position passed to
    // ItemViewHolder.bind. Rebinding everything also clears the previously highlighted row.
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any viewType other than the four constants throws, so getItemViewType must only return
        // those.
        return when (viewType) {
            TYPE_AD -> AdViewHolder(parent.inflate(R.layout.horario_ad))
            TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.horario_header))
            TYPE_ITEM -> ItemViewHolder(parent.inflate(R.layout.horario_row2))
            TYPE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.horario_footer))
            else -> throw RuntimeException(
                "There is no type that matches the type $viewType make sure your using types correctly"
            )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Items and ads read list[position - 1] because the header holds 0. The casts rely on
        // getItemViewType having chosen the type from that same entry; otherwise they throw
        // ClassCastException.
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position.dec()] as Schedule, position.dec())
            is AdViewHolder -> holder.bind(list[position.dec()] as AdView, position.dec())
        }
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    override fun getItemViewType(position: Int): Int {
        // Header and footer are checked before the list is indexed, since position 0 would read
        // list[-1] and the footer would read list[size].
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            list[position.dec()] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    private fun basicItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            item: Schedule,
            position: Int
        ) {
            with(itemView) {
                // Holders are recycled, so every optional view starts hidden and no state from the
                // previous schedule carries over.
                horariorow_days.hide()
                horariorow_error.hide()
                horariorow_terminals_container.hide()
                val tmpShareButton = horariorow_btn_share.apply {
                    hide()
                }
                val tmpFindButton = horariorow_btn_find.apply {
                    hide()
                }

                val tmpRoutePreviewButton = horariorow_btn_route.apply {
                    hide()
                }
                horariorow_btn_filter.hide()
                horariorow_info.hide()
                horariorow_btn_gps.hide()
                // The default icon is reset on every bind and swapped only when this schedule's id
                // matches sharedID.
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
                if (app.internal.sharedID == item.id){
                    horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)
                }
                // For 1–3, a schedule with a share entry shows share and find; otherwise share
                // appears only while the user is not sharing. For 4, only find shows, and only for
                // shared schedules. Other values leave both hidden.
                when(app.firebase.settings.sharedBy){
                    1,2,3 -> {
                        if (app.internal.shares.keys.contains(item.id)) {
                            tmpShareButton.showWithAnimation()
                            tmpFindButton.showWithAnimation()
                        } else if (!app.internal.isSharing) {
                            tmpShareButton.showWithAnimation()
                        } else {
                            tmpShareButton.hideWithAnimation()
                        }
                    }
                    4 -> {
                        if (app.internal.shares.keys.contains(item.id)){
                            tmpFindButton.showWithAnimation()
                        }
                    }
                }
                horariorow_hora.text = item.hour
                horariorow_linha.text = item.signpost
                // pos is zero-based, so the first schedule shows as #1.
                horariorow_position.text = "#${item.pos + 1}"
                horariorow_apd.showIf(item.apd == "S")
                // colorize returns a map read by string keys; a missing key or a different value
                // type makes the casts below throw.
                val colorized = colorize(item, horariorow_left_container, horariorow_quando, app.currentCompany.toolbarColorID.asColor())
                val colorForDivider = colorized["colorForDivider"] as Int
                val myMilli = colorized["myMilli"] as Long
                val itemMilli = colorized["itemMilli"] as Long
                // The first and last addresses give the route's two terminal names; without
                // addresses the container stays hidden.
                if(item.addresses.isNotEmpty()){
                    horariorow_terminals_container.show()
                    horariorow_terminals_container.setOnClickListener {
                        showRouteListener(item)
                    }
                    horariorow_terminal1.text = "${item.addresses.first().name.trim()}"
                    horariorow_terminal2.text = "${item.addresses.last().name.trim()}"
                }
                // The border view can be a CardView or a LinearLayout. In both cases the
                // background is cleared first, then set to the divider color only for the row at
                // index pos.
                if (horariorow_border is CardView) {
                    (horariorow_border as CardView).setCardBackgroundColor(null)
                    if (pos == position) {
                        (horariorow_border as CardView).setCardBackgroundColor(colorForDivider)
                    }
                } else if (horariorow_border is LinearLayout) {
                    (horariorow_border as LinearLayout).setBackgroundColor(android.graphics.Color.parseColor("#00000000"))
                    if (pos == position) {
                        (horariorow_border as LinearLayout).setBackgroundColor(colorForDivider)
                    }
                }
                // Sharing is only offered while the departure is within the allowed time window
                if (itemMilli !in (myMilli - app.firebase.settings.timeLimitToShare.min())..(myMilli + 2.min())){
                    // This hides the share button even after the sharing-mode block above showed
                    // it. With timeLimitToShare 10, itemMilli must be from 10 minutes before
                    // myMilli to 2 minutes after.
                    tmpShareButton.hide()
                }
                horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                // contentDescription stores the alarm state: "o" means no alarm and "*" means an
                // alarm is set. The click handler reads it to toggle.
                horariorow_btn_notification.contentDescription = "o"
                if (app.user.alarms.containsKey(item.id)) {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    horariorow_btn_notification.contentDescription = "*"
                    // The key was checked on the previous line. Copying the stored alarmID lets
                    // alarmListener find the existing alarm.
                    item.alarmID = app.user.alarms[item.id]!!.alarmID
                }
                horariorow_btn_notification.setOnClickListener {
                    if (it.contentDescription == "o") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                        it.contentDescription = "*"
                        // Each newly set alarm gets a random id from this range.
                        item.alarmID = (7483640..8483640).random()
                    } else if (it.contentDescription == "*") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        it.contentDescription = "o"
                    }
                    // The row index is stored on the item so the callbacks know which row fired.
                    // alarmListener receives the new state, "*" or "o".
                    item.position = position
                    alarmListener(item, "${it.contentDescription}")
                }
                tmpShareButton.setOnClickListener {
                    item.position = position
                    shareListener(item)
                }
                tmpFindButton.setOnClickListener {
                    item.position = position
                    findListener(item)
                }
                // Unlike the other buttons, the route click does not set item.position.
                tmpRoutePreviewButton.setOnClickListener {
                    routeListener(item)
                }
            }


        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The header layout needs no data, so binding does nothing.
         */
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The footer layout also needs no data, so binding does nothing.
         */
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) {
            with(itemView) {
                // An AdView can have only one parent. The container is emptied and the ad detached
                // from any earlier parent, possibly another recycled holder, because addView
                // throws IllegalStateException for a child that already has a parent.
                if (horarioad_container.childCount > 0) {
                    horarioad_container.removeAllViews()
                }
                if (item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
                horarioad_container.addView(item)
            }
        }
    }
}
