/*
 * Shows a list of schedule rows and ad views between a fixed header and footer in a RecyclerView.
 * Adapter positions are offset by one: position 0 is the header, list.size + 1 is the footer, and
 * every position in between maps to list[position - 1], which is treated as an AdView or a
 * Schedule by its runtime type. getItemViewType picks the type, onCreateViewHolder inflates a
 * layout for it, and onBindViewHolder binds it. Row actions go out through the constructor's
 * listener lambdas. updateFilters sets pos, which picks the one highlighted row, and redraws
 * everything.
 */
package br.com.garnovio.japassou.empresas.real.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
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
        var filterListener: (item: Schedule) -> Unit,
        var routeListener: (item: Schedule) -> Unit,
        var shareListener: (item: Schedule) -> Unit,
        var findListener: (item: Schedule) -> Unit,
        var alarmListener: (item: Schedule, alarmBell: String) -> Unit,
        var showRouteListener: (item: Schedule) -> Unit) : BaseHorariosAdapter() {

    inner class ItemViewHolder(view: View) : ViewHolder(view) {

        /**
         * Every optional control is hidden first because holders are recycled. Without this,
         * buttons shown for an earlier row would stay visible on a row that shouldn't have them.
         */
        fun bind(item: Schedule, position: Int) {
            with(itemView) {
                horariorow_btn_share.hide()
                horariorow_btn_find.hide()
                horariorow_btn_route.hide()
                horariorow_btn_filter.hide()
                horariorow_info.hide()
                horariorow_btn_gps.hide()
                horariorow_days.hide()
                horariorow_error.hide()
                horariorow_terminals_container.hide()

                // The default icon is set before the conditional one for the same reason: a
                // recycled row could otherwise keep the other icon.
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
                if (app.internal.sharedID == item.id)
                    horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)

                // For sharedBy 1, 2 or 3, an item already in shares shows both share and find.
                // Otherwise share shows only while nothing is being shared. For 4, only find can
                // appear, and only for shared items. Any other value leaves both hidden.
                when (app.firebase.settings.sharedBy) {
                    1, 2, 3 -> {
                        if (app.internal.shares.keys.contains(item.id)) {
                            horariorow_btn_share.showWithAnimation()
                            horariorow_btn_find.showWithAnimation()
                        } else if (!app.internal.isSharing)
                            horariorow_btn_share.showWithAnimation()
                        else horariorow_btn_share.hideWithAnimation()
                    }
                    4 -> {
                        if (app.internal.shares.keys.contains(item.id))
                            horariorow_btn_find.showWithAnimation()
                    }
                }

                horariorow_hora.text = item.hour
                horariorow_linha.text = item.info
                // pos is zero-based but shown one-based, so pos 0 is displayed as "#1".
                horariorow_position.text = "#${item.pos + 1}"
                horariorow_apd.showIf(item.apd == "S")

                // The casts below need colorize to return these three keys with these exact types.
                // A missing key or another type makes bind throw.
                val map = colorize(item, horariorow_left_container, horariorow_quando, app.currentCompany.toolbarColorID.asColor())
                val colorForDivider: Int = map["colorForDivider"] as Int
                val myMilli: Long = map["myMilli"] as Long
                val itemMilli: Long = map["itemMilli"] as Long

                // The first and last addresses are shown as the two ends. With a single address,
                // both labels show the same name.
                if (item.addresses.isNotEmpty()) {
                    horariorow_terminals_container.show()
                    horariorow_terminals_container.setOnClickListener {
                        showRouteListener.invoke(item)
                    }
                    horariorow_terminal1.text = item.addresses.first().name.trim()
                    horariorow_terminal2.text = item.addresses.last().name.trim()
                }

                // The border view can be a CardView or a LinearLayout. In both cases it is cleared
                // first and then coloured only when this row's list index equals pos.
                if (horariorow_border is CardView) {
                    (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                    if (pos == position) (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                } else if (horariorow_border is LinearLayout) {
                    (horariorow_border as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                    if (pos == position) (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }

                // This check runs after the sharedBy branch, so it can hide a share button that
                // branch just showed. Share stays visible only when itemMilli is between myMilli
                // minus timeLimitToShare.min() and myMilli plus 2.min(), both ends included.
                val r: LongRange = (myMilli - app.firebase.settings.timeLimitToShare.min())..(myMilli + 2.min())
                if (!r.contains(itemMilli)) horariorow_btn_share.hide()

                horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                // contentDescription holds the alarm state that the click handler reads: "o" means
                // no alarm and "*" means an alarm is set.
                horariorow_btn_notification.contentDescription = "o"
                if (app.user.alarms.containsKey(item.id)) {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    horariorow_btn_notification.contentDescription = "*"
                    // Copies the stored alarm ID onto the item, so the listener gets the existing
                    // ID and not a new one.
                    item.alarmID = app.user.alarms[item.id]!!.alarmID
                }

                // Toggles the flag. Turning the alarm on gives the item a random ID from
                // 7483640..8483640. Turning it off keeps the current alarmID, so the listener can
                // tell which alarm is meant. The listener gets the new flag.
                horariorow_btn_notification.setOnClickListener {
                    if (it.contentDescription == "o") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                        it.contentDescription = "*"
                        item.alarmID = (7483640..8483640).random()
                    } else if (it.contentDescription == "*") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        it.contentDescription = "o"
                    }
                    // position here is the list index, not the adapter position, because
                    // onBindViewHolder already subtracted one for the header.
                    item.position = position
                    alarmListener.invoke(item, it.contentDescription.toString())
                }

                horariorow_btn_filter.setOnClickListener {
                    item.position = position
                    filterListener.invoke(item)
                }

                horariorow_btn_share.setOnClickListener {
                    item.position = position
                    shareListener.invoke(item)
                }

                horariorow_btn_find.setOnClickListener {
                    item.position = position
                    findListener.invoke(item)
                }

                // Unlike the other buttons, route does not update item.position before calling its
                // listener.
                horariorow_btn_route.setOnClickListener {
                    routeListener.invoke(item)
                }
            }
        }

    }

    inner class FooterViewHolder(view: View) : ViewHolder(view) {
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class HeaderViewHolder(view: View) : ViewHolder(view) {
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class AdViewHolder(view: View) : ViewHolder(view) {

        fun bind(item: AdView, position: Int) {
            // A view can have only one parent. The ad is removed from any earlier container, and
            // this container is emptied, before the ad is added.
            if (itemView.horarioad_container.childCount > 0) itemView.horarioad_container.removeAllViews()
            if (item.parent != null) (item.parent as ViewGroup).removeView(item)
            itemView.horarioad_container.addView(item)
        }

    }

    // Each branch assigns holder. An unknown viewType throws, so the lateinit is always set by the
    // time it is returned.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        lateinit var holder: ViewHolder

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
        } else throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> {
                // Subtracts one to skip the header. Adapter position 1 reads list[0].
                val any = list[position - 1]
                holder.bind(any as Schedule, position - 1)
            }
            is AdViewHolder -> {
                val any = list[position - 1]
                holder.bind(any as AdView, position - 1)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            // Header and footer are checked first, so list[position - 1] is only read for
            // positions 1..list.size.
            list[position - 1] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    private val basicItemCount: Int
        get() = list.size

    override fun getItemCount(): Int {
        // A list of 3 gives 5 positions: 0 is the header, 1 to 3 are entries and 4 is the footer.
        return basicItemCount + 1 + 1   // header and footer
    }

    private fun isPositionFooter(position: Int): Boolean {
        // The footer comes right after the last entry, at list.size + 1.
        return position == list.size + 1
    }

    fun updateFilters(p: Int) {
        // pos is compared with each row's list index in bind. notifyDataSetChanged rebinds every
        // row, so the old highlight is cleared and the new one drawn.
        pos = p
        notifyDataSetChanged()
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }
}
