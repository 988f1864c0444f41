/*
 * Fills a RecyclerView from a list that mixes Schedule entries and AdView banners, with one header
 * row at the top and one footer row at the bottom. Adapter positions are one ahead of list
 * indexes: getItemViewType and onBindViewHolder both read list[position-1], so the header at 0 and
 * the footer at list.size+1 never touch the list. Each Schedule row decides which action buttons
 * to show from the app's sharing and alarm state, then hands clicks to the constructor callbacks.
 * updateFilters moves the highlighted row and forces a full rebind.
 */
package br.com.garnovio.japassou.empresas.teu.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseHorariosAdapter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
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
import kotlinx.android.synthetic.main.horario_row2.view.*

class PrevisoesAdapter(var list: List<Any>,
                       var filterListener: (Schedule) -> Unit,
                       var routeListener: (Schedule) -> Unit,
                       var shareListener: (Schedule) -> Unit,
                       var findListener: (Schedule) -> Unit,
                       var alarmListener: (Schedule, String) -> Unit,
                       var gpsListener: (Schedule) -> Unit,
                       var showRouteListener: (Schedule) -> Unit): BaseHorariosAdapter() {

    // viewType is the value getItemViewType returned for this position, and any value other than
    // the four types throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == TYPE_AD -> AdViewHolder(parent.inflate(R.layout.horario_ad))
            viewType == TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.horario_header))
            viewType == TYPE_ITEM -> ItemViewHolder(parent.inflate(R.layout.horario_row2))
            viewType == TYPE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.horario_footer))
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    // Binding picks the branch by holder class, not by view type. Item and ad holders subtract one
    // to skip the header.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is HeaderViewHolder) {
            holder.bind()
        } else if(holder is FooterViewHolder) {
            holder.bind()
        } else if(holder is ItemViewHolder) {
            // i is the list index. It is also the position that bind compares with pos and stores
            // on the Schedule.
            val i = position-1
            holder.bind(list[i] as Schedule, i)
        } else if(holder is AdViewHolder) {
            val i = position-1
            // The cast holds because getItemViewType returns TYPE_AD only for AdView entries.
            holder.bind(list[i] as AdView, i)
        }
    }

    // For a list of 3, position 0 is the header, positions 1 to 3 map to list[0] to list[2], and
    // position 4 is the footer.
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position))
            TYPE_HEADER
        else if (isPositionFooter(position))
            TYPE_FOOTER
        else {
            if (list[position-1] is AdView) TYPE_AD else TYPE_ITEM
        }
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    override fun getItemCount(): Int {
        // The count is the list size plus the header and the footer, so an empty list still shows
        // two rows.
        return getBasicItemCount().plus(1).plus(1)
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position ==  list.size.plus(1)
    }

    // pos is inherited state, and ItemViewHolder highlights the row whose list index equals it.
    // notifyDataSetChanged rebinds every row so the old highlight is cleared.
    fun updateFilters(newPos: Int) {
        pos = newPos
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind() {
            with(itemView) {

            }
        }
    }

    inner class AdViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) {
            with(itemView) {
                // A recycled holder may still hold an earlier ad, so the container is emptied
                // before the new ad goes in.
                if(horarioad_container.childCount>0) horarioad_container.removeAllViews()
                // detach the ad from any previous parent before adding it here
                if(item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
                // Android's addView throws if the child already has a parent, so the ad must be
                // detached first.
                horarioad_container.addView(item)
            }
        }
    }

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: Schedule, position: Int) {
            with(itemView) {
                // Holders are recycled, so every optional view is hidden first. Later steps show
                // only what this item needs.
                horariorow_btn_share.hide()
                horariorow_btn_find.hide()
                horariorow_btn_filter.hide()
                horariorow_btn_gps.hide()
                horariorow_btn_notification.hide()
                horariorow_days.hide()
                horariorow_error.hide()
                horariorow_terminals_container.hide()

                // The icon is reset to the default before the sharedID check, for the same
                // recycling reason.
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
                if(app.internal.sharedID == item.id) {
                    horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)
                }

                val sharedBy = app.firebase.settings.sharedBy
                // When sharedBy is 1 to 3, an item already in shares shows both share and find.
                // Other items show share only while no sharing is active. When sharedBy is 4, only
                // find appears, and only for shared items. Any other value leaves both hidden.
                if(sharedBy in arrayOf(1,2,3)) {
                    if(app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    } else {
                        if(!app.internal.isSharing) {
                            horariorow_btn_share.showWithAnimation()
                        } else {
                            horariorow_btn_share.hideWithAnimation()
                        }
                    }
                } else if(sharedBy == 4) {
                    if(app.internal.shares.keys.contains(item.id)) horariorow_btn_find.showWithAnimation()
                }

                horariorow_hora.text = "previsão\n${item.hour}min\n"
                horariorow_linha.text = item.signpost
                horariorow_info.text = asHtml("<strong>${item.lineID}</strong>")
                // pos is zero-based and shown one-based, so pos 0 appears as "#1".
                horariorow_position.text = "#${item.pos+1}"
                horariorow_days.show()
                horariorow_days.text = item.info
                horariorow_days.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_black_24dp, 0,0,0)
                horariorow_apd.showIf(item.apd == "S")

                // colorize returns a string-keyed map, and the casts below throw if a key is
                // missing or holds another type.
                val map = colorize(item, horariorow_left_container, horariorow_quando, asColor(app.currentCompany.toolbarColorID))
                val colorForDivider = map["colorForDivider"] as Int
                val myMilli = map["myMilli"] as Long
                val itemMilli = map["itemMilli"] as Long
                val itemMinutes = map["itemMinutes"] as Long

                horariorow_quando.text = item.city1.tuc()

                if(item.addresses.isNotEmpty()) {
                    horariorow_terminals_container.show()
                    horariorow_terminals_container.setOnClickListener {
                        showRouteListener(item)
                    }

                    // The first and last address names serve as the two endpoints. With a single
                    // address, both show the same name.
                    horariorow_terminals_container.horariorow_terminal1.text = item.addresses.first().name.trim()
                    horariorow_terminals_container.horariorow_terminal2.text = item.addresses.last().name.trim()
                }

                // The share button, even if shown above, is hidden when itemMilli falls outside
                // the inclusive range from myMilli minus timeLimitToShare.min() to myMilli plus
                // 2.min().
                val intRange = LongRange((myMilli-(app.firebase.settings.timeLimitToShare.min())), (myMilli+(2.min())))
                if(!intRange.contains(itemMilli)) {
                    horariorow_btn_share.hide()
                }

                // horariorow_border can be a CardView or a LinearLayout. The background is cleared
                // first, and colorForDivider is applied only to the row at pos.
                when (horariorow_border) {
                    is CardView -> {
                        (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                        if(pos==position) (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                    }
                    is LinearLayout -> {
                        (horariorow_border as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                        if(pos==position) (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                    }
                }

                // contentDescription doubles as the alarm state: "o" means no alarm and "*" means
                // one is set. The click handler reads this state back.
                horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                horariorow_btn_notification.contentDescription = "o"
                if(app.user.alarms.containsKey(item.id)){
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    horariorow_btn_notification.contentDescription = "*"
                    // The !! relies on the containsKey check just above.
                    item.alarmID = app.user.alarms[item.id]!!.alarmID
                }
                horariorow_btn_notification.setOnClickListener {
                    // Each click flips the icon and the flag, then passes the new flag to
                    // alarmListener so it can tell setting an alarm from cancelling one.
                    if(it.contentDescription == "o"){
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                        it.contentDescription ="*"
                        // A new alarm gets a random id from this range. An existing alarm reuses
                        // the id stored in user.alarms.
                        item.alarmID = (7483640..8483640).random()
                    } else if(it.contentDescription == "*") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        it.contentDescription ="o"
                    }
                    // position here is the list index captured when the row was bound.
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
                    // Unlike the other buttons, route does not set item.position before calling
                    // its listener.
                    routeListener(item)
                }
                // The GPS button shows only when the car id is non-empty. Its click handler is
                // attached either way, but the button stays hidden otherwise.
                if(item.car.id.isNotEmpty()) {
                    horariorow_btn_gps.show()
                    horariorow_btn_gps.startPulse()
                }
                horariorow_btn_gps.setOnClickListener {
                    item.position = position
                    gpsListener(item)
                }
                // Tapping the row body calls findListener, the same as the find button.
                horariorow_container.setOnClickListener {
                    item.position = position
                    findListener(item)
                }
            }
        }
    }
}
