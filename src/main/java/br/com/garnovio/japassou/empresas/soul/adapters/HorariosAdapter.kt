/*
 * Shows a list of schedules, with ad views mixed in, between a fixed header row and a fixed footer
 * row in a RecyclerView. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder shifts the adapter position down by one to index into
 * list. ItemViewHolder.bind sets which action buttons show from app, Firebase and user state. It
 * then hands the tapped Schedule to one of the constructor callbacks. updateFilters stores the
 * filter flag and the highlighted index that every item bind reads, then redraws all rows.
 */
package br.com.garnovio.japassou.empresas.soul.adapters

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
import br.com.garnovio.japassou.extensions.random
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.models.backend.Schedule

import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.horario_ad.view.*
import kotlinx.android.synthetic.main.horario_row2.view.*

class HorariosAdapter(var list: List<Any>,
                      var filterListener: (horario: Schedule) -> Unit,
                      var routeListener: (horario: Schedule) -> Unit,
                      var shareListener: (horario: Schedule) -> Unit,
                      var findListener: (horario: Schedule) -> Unit,
                      var alarmListener: (horario: Schedule, action: String) -> Unit,
                      var showRouteListener: (horario: Schedule) -> Unit
) : BaseHorariosAdapter() {

    // Position 0 is the header and list.size + 1 is the footer. Any other position p reads list[p
    // - 1], so with three entries, positions 1 to 3 map to indexes 0 to 2. An AdView entry becomes
    // an ad row; anything else is treated as an item and later cast to Schedule.
    override fun getItemViewType(position: Int): Int {
        if (isPositionHeader(position)) return TYPE_HEADER
        else if (isPositionFooter(position)) return TYPE_FOOTER
        else if (list[position - 1] is AdView) return TYPE_AD
        return TYPE_ITEM
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    // The two extra rows are the header and footer, so an empty list still shows both.
    override fun getItemCount(): Int {
        return getBasicItemCount() + 2
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    // Both values are read inside ItemViewHolder.bind, so the full rebind is what makes every row
    // pick up the new filter button state and the new highlight.
    fun updateFilters(isFiltered: Boolean, position: Int) {
        filtered = isFiltered
        pos = position
        notifyDataSetChanged()
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    // Each view type is tied to its own layout and holder class. An unknown type throws instead of
    // returning a holder.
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
            else -> throw RuntimeException("There is no type that matches the type " + viewType
                    + " make sure your using types correctly")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind()
        } else if (holder is FooterViewHolder) {
            holder.bind()
        } else {
            // the list has no entry for the header, so list positions are shifted by one
            (holder as? ItemViewHolder)?.let{
                val i = position - 1
                val o = list[i]
                holder.bind(o as Schedule, i)
            }

            (holder as? AdViewHolder)?.let{
                val i = position - 1
                val o = list[i]
                holder.bind(o as AdView, i)
            }

        }
    }

    // Binds one schedule row. The position it receives is the list index, not the adapter
    // position, and that index is both compared with pos and written to item.position.
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Schedule, position: Int) {

            // Read once per bind and passed to colorize, which returns the divider color and the
            // two timestamps used further down.
            val companyColor = app.currentCompany.toolbarColorID.asColor()

            itemView.apply {
                // esconde as opções...
                horariorow_btn_share.hide()
                horariorow_btn_find.hide()
                horariorow_btn_route.hide()
                horariorow_btn_gps.hide()
                horariorow_days.hide()
                horariorow_error.hide()

                horariorow_terminals_container.hide()

                // The plain icon is reset first because holders are reused, and the second icon is
                // used only for the entry whose id matches sharedID.
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
                if (app.internal.sharedID == item.id) horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)

                // leitura do firebase remoto
                val sharedBy = app.firebase.settings.sharedBy
                // For sharedBy 1 to 3, an entry already in shares gets both share and find
                // buttons. Other entries get the share button only while no share is running. For
                // 4, only find appears, and only for entries in shares. Any other value leaves
                // both hidden from the reset above.
                if (sharedBy in arrayOf(1, 2, 3)) {
                    if (app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    } else {
                        if (!app.internal.isSharing) {
                            horariorow_btn_share.showWithAnimation()
                        } else {
                            horariorow_btn_share.hideWithAnimation()
                        }
                    }
                } else if (sharedBy == 4) {
                    if (app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_find.showWithAnimation()
                    }
                }

                horariorow_hora.text = item.hour
                horariorow_linha.text = item.signpost
                horariorow_info.text = item.info
                // item.pos is zero-based, so an entry with pos 0 is shown as #1.
                horariorow_position.text = "#${item.pos + 1}"

                horariorow_apd.showIf(item.apd == "S")

                var map = colorize(item, horariorow_left_container, horariorow_quando, companyColor)

                val colorForDivider = map["colorForDivider"] as Int
                val myMilli = map["myMilli"] as Long
                val itemMilli = map["itemMilli"] as Long

                // The first and last address names label the route ends. With a single address,
                // both labels show the same name.
                if (item.addresses.isNotEmpty()) {
                    horariorow_terminals_container.apply {
                        show()
                        setOnClickListener {
                            showRouteListener(item)
                        }

                        horariorow_terminal1.text = item.addresses.first().name.trim()
                        horariorow_terminal2.text = item.addresses.last().name.trim()
                    }
                }

                // The border is cleared before the highlight check so a reused holder doesn't keep
                // an earlier row's color. Only the row whose list index equals pos is painted.
                if (horariorow_border is CardView) {
                    (horariorow_border as? CardView)?.setCardBackgroundColor(null)
                    if (pos == position) {
                        (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                    }
                } else if (horariorow_border is LinearLayout) {
                    (horariorow_border as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                    if (pos == position) {
                        (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                    }
                }

                // The share button stays only when itemMilli lies from timeLimitToShare.min()
                // before myMilli up to 2.min() after it. This can hide a button the sharedBy logic
                // just showed.
                if (itemMilli !in (myMilli-(app.firebase.settings.timeLimitToShare.min()))..(myMilli+2.min())) horariorow_btn_share.hide()
                horariorow_btn_filter.show()

                if (filtered) {
                    horariorow_btn_filter.hide()
                }

                // The content description doubles as the alarm state: "o" for no alarm and "*" for
                // an alarm. The click handler reads it to decide which way to toggle.
                horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                horariorow_btn_notification.contentDescription = "o"

                if (app.user.alarms.containsKey(item.id)) {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    horariorow_btn_notification.contentDescription = "*"
                    // Copies the stored alarm id onto the item so that turning the alarm off
                    // passes the same id back.
                    item.alarmID = app.user.alarms[item.id]!!.alarmID
                }

                // Toggles the icon and marker, and when switching on, picks a fresh random alarmID
                // from the fixed range. The new marker is passed as the action string after
                // item.position is set to this row's list index.
                horariorow_btn_notification.setOnClickListener {
                    val content = it.contentDescription

                    if (content == "o") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                        it.contentDescription = "*"
                        item.alarmID = (7483640..8483640).random()
                    } else if (content == "*") {
                        horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        it.contentDescription = "o"
                    }
                    item.position = position
                    alarmListener(item, it.contentDescription.toString())
                }

                horariorow_btn_filter.setOnClickListener {
                    item.position = position
                    filterListener(item)
                }

                horariorow_btn_share.setOnClickListener {
                    item.position = position
                    shareListener(item)
                }

                horariorow_btn_find.setOnClickListener {
                    item.position = position
                    findListener(item)
                }

                // Unlike the other buttons, this does not set item.position before calling its
                // listener.
                horariorow_btn_route.setOnClickListener {
                    routeListener(item)
                }
            }
        }
    }

    // The header and footer binds change nothing, so those rows show their inflated layouts as
    // they are.
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.apply {
            }
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.apply {
            }
        }
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Empties the container first so a recycled holder never shows two ads, then attaches the
         * given AdView.
         */
        fun bind(item: AdView, position: Int) {
            itemView.apply {
                if(horarioad_container.childCount>0){
                    horarioad_container.removeAllViews()
                }
                // an ad view can only be attached to one parent at a time
                if(item.parent != null){
                    (item.parent as ViewGroup).removeView(item)
                }
                horarioad_container.addView(item)
            }
        }
    }

}
