/*
 * Drives a RecyclerView that shows a schedule list framed by a fixed header row at adapter
 * position 0 and a footer row after the last entry. The backing list mixes Schedule objects and
 * AdView instances, so every adapter position maps to list index position - 1. getItemViewType
 * picks the row type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the list entry for that type. Item rows read the shared app state for sharing, alarms and
 * company color, and they highlight the row whose list index equals pos. Button clicks hand the
 * Schedule to the constructor callbacks.
 */
package br.com.garnovio.japassou.empresas.metroplan.adapters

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
 * Each list entry must be either a Schedule or an AdView, because binding casts it by view type.
 * Each callback receives the Schedule of the clicked row. alarmListener also receives the new
 * alarm state, "*" for set and "o" for cleared.
 */
class HorariosAdapter(var list: MutableList<Any>, var filterListener: (Schedule) -> Unit, var routeListener: (Schedule) -> Unit, var shareListener: (Schedule) -> Unit, var findListener: (Schedule) -> Unit,
                      var alarmListener: (Schedule, String) -> Unit, var showRouteListener: (Schedule) -> Unit): BaseHorariosAdapter() {

    /**
     * Any view type other than the four constants throws a RuntimeException. getItemViewType only
     * returns these four.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mViewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_AD -> {
                val v1 = parent.inflate(R.layout.horario_ad)
                mViewHolder = AdViewHolder(v1)
            }
            TYPE_HEADER -> {
                val v1 = parent.inflate(R.layout.horario_header)
                mViewHolder = HeaderViewHolder(v1)
            }
            TYPE_ITEM -> {
                val v1 = parent.inflate(R.layout.horario_row2)
                mViewHolder = ItemViewHolder(v1)
            }
            TYPE_FOOTER -> {
                val v1 = parent.inflate(R.layout.horario_footer)
                mViewHolder = FooterViewHolder(v1)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
        return mViewHolder
    }

    /**
     * Header and footer rows carry no data. For a data row, list index is adapter position - 1, so
     * adapter position 1 binds list[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is HeaderViewHolder -> {
                holder.bind()
            }
            is FooterViewHolder   -> {
                holder.bind()
            }
            is ItemViewHolder -> {
                holder.bind(list[position - 1] as Schedule, position - 1)
            }
            is AdViewHolder -> {
                holder.bind(list[position - 1] as AdView, position - 1)
            }
        }
    }

    /**
     * The header and footer checks must come first. Otherwise list[position - 1] would be read at
     * index -1 for the header, or at index list.size for the footer, and both reads are out of
     * range.
     */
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

    override fun getItemCount(): Int {
        // One extra row for the header and one for the footer. An empty list still gives 2 rows,
        // and a 3-entry list gives 5.
        return getBasicItemCount() + 1 + 1
    }

    /**
     * With 3 entries, positions 1 to 3 are data rows and position 4 is the footer.
     */
    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    /**
     * Stores the highlighted list index and rebinds every row. Both the previously highlighted row
     * and the newly highlighted row change.
     */
    fun updateFilters(newPos: Int) {
        pos = newPos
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
    * An AdView can have only one parent, so it is detached from any earlier parent before it is
    * added here. Otherwise addView throws an IllegalStateException. The container is emptied first
    * so that a recycled holder does not keep an old ad next to the new one.
    */
   inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) {
            val parentContainer = itemView.findViewById<LinearLayout>(R.id.horarioad_container)
            if(parentContainer.childCount > 0) {
                itemView.findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
            }
            if(item.parent != null) {
                (item.parent as ViewGroup).removeView(item)
            }
            itemView.findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holders are recycled, so every optional control is hidden again before the row's own
         * state decides what to show.
         */
        fun bind(item: Schedule, position: Int) {

            // DEFAULT
            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
            itemView.findViewById<TextView>(R.id.horariorow_info).hide()
            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
            itemView.findViewById<TextView>(R.id.horariorow_days).hide()
            itemView.findViewById<TextView>(R.id.horariorow_error).hide()
            itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

            // The icon is reset on every bind. The alternate icon then marks only the schedule
            // whose id equals sharedID.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
            if(app!!.internal.sharedID == item.id) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
            }

            val sharedBy = app!!.firebase.settings.sharedBy
            // For sharedBy 1, 2 or 3, a schedule already in shares shows both share and find. Any
            // other schedule shows share only while no sharing is active. For sharedBy 4, only
            // find appears, and only for shared schedules. Any other value leaves both buttons
            // hidden.
            if(sharedBy in arrayOf(1, 2, 3)) {
                if(app!!.internal.shares.keys.contains(item.id)) {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                } else {
                    if(!app?.internal!!.isSharing) {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                    } else {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                    }
                }
            } else if(sharedBy == 4) {
                if(app!!.internal.shares.keys.contains(item.id)) {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                }
            }

            itemView.findViewById<TextView>(R.id.horariorow_hora).text = item.hour
            itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.via
            itemView.findViewById<TextView>(R.id.horariorow_info).text = item.info
            // item.pos is shown one-based, so pos 0 appears as "#1".
            itemView.findViewById<TextView>(R.id.horariorow_position).text = "#${item.pos + 1}"
            // The info line is shown only when both via and info are non-empty. Otherwise the
            // linha text holds whichever one is present, and info is used whenever via is empty.
            if (item.via.isNotEmpty() && item.info.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.horariorow_info).show()
            } else if (item.via.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.via
            } else {
                itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.info
            }

            itemView.findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

            // Colors the row and returns the divider color and the reference/item times
            val colorizeResult = colorize(item, itemView.findViewById<RelativeLayout>(R.id.horariorow_left_container), itemView.findViewById<TextView>(R.id.horariorow_quando), app!!.currentCompany.toolbarColorID.asColor())
            // colorize reports its results through a map, so each entry is cast here to the type
            // this method expects.
            val colorForDivider = colorizeResult["colorForDivider"] as Int
            val myNow = colorizeResult["myMilli"] as Long
            val itemMilli = colorizeResult["itemMilli"] as Long

            // The terminal labels use the first and last address names. A schedule with a single
            // address shows the same name twice.
            if(item.addresses.isNotEmpty()) {
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).setOnClickListener {
                    showRouteListener(item)
                }
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).findViewById<TextView>(R.id.horariorow_terminal1).text = "${item.addresses.first().name.trim()}"
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).findViewById<TextView>(R.id.horariorow_terminal2).text = "${item.addresses.last().name.trim()}"
            }

            // The border supports two layout variants, a CardView or a LinearLayout. The color is
            // cleared first so that a recycled row does not keep an old highlight. Only the row
            // whose list index equals pos gets the divider color.
            if(itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(null)
                if(pos == position) {
                    (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
            } else if(itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                if(pos == position) {
                    (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }

            // The share button is hidden unless the schedule time falls between
            // timeLimitToShare.min() before myNow and 2.min() after it. This can hide a button
            // that the sharedBy rules above had shown.
            if(itemMilli !in myNow - app!!.firebase.settings.timeLimitToShare.min()..myNow + 2.min()) itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            if(itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(null)
                if(pos == position) {
                    (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
            } else if(itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                if(pos == position) {
                    (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }

            // contentDescription doubles as the alarm toggle state: "o" means no alarm and "*"
            // means an alarm is set. It is reset here because the view may be recycled.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "o"

            // A stored alarm for this schedule switches the row to the set state and copies the
            // stored alarmID onto the Schedule.
            if(app!!.user.alarms.containsKey(item.id)) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                item.alarmID = app!!.user.alarms[item.id]!!.alarmID
            }

            // A click flips the state stored in contentDescription and passes the new value to
            // alarmListener. Setting an alarm gives the Schedule a new random alarmID between
            // 7483640 and 8483640. Clearing an alarm keeps the existing alarmID.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
                if(it.contentDescription == "o") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    item.alarmID = (7483640..8483640).random()
                } else if(it.contentDescription == "*") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                // The list index is written onto the Schedule before the callback so that the
                // callback can find the row. Share and find do the same, but route does not.
                item.position = position
                alarmListener(item, it.contentDescription.toString())
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
                item.position = position
                shareListener(item)
            }
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                item.position = position
                findListener(item)
            }
            // The route callback gets the Schedule without item.position being updated.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {
                routeListener(item)
            }
        }
    }
}
