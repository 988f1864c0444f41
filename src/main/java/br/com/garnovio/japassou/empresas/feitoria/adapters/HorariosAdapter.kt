/*
 * Shows a list of schedules mixed with AdView entries, framed by a header row and a footer row.
 * Adapter positions are offset by one from the list: position 0 is the header, list.size + 1 is
 * the footer, and every position in between maps to list[position - 1]. getItemViewType picks a
 * type from the element's runtime class, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the element and binds it. Item rows read shared state from app and the
 * highlighted index pos, and pass user actions out through the constructor lambdas.
 */
package br.com.garnovio.japassou.empresas.feitoria.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
 * The list may hold both Schedule and AdView elements. Each schedule callback receives the bound
 * Schedule, and alarmListener also receives the new alarm state string.
 */
class HorariosAdapter(var list : MutableList<Any>,
                      var filterListener : (Schedule) -> Unit,
                      var routeListener : (Schedule) -> Unit,
                      var shareListener : (Schedule) -> Unit,
                      var findListener : (Schedule) -> Unit,
                      var alarmListener : (Schedule, String) -> Unit,
                      var showRouteListener : (Schedule) -> Unit)
    : BaseHorariosAdapter() {

    /**
     * Only the four types returned by getItemViewType reach this method, so the else branch throws
     * only if that mapping and this one drift apart.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val v = parent.inflate(R.layout.horario_header)
                HeaderViewHolder(v)
            }
            TYPE_ITEM -> {
                val v = parent.inflate(R.layout.horario_row2)
                ItemViewHolder(v)
            }
            TYPE_FOOTER -> {
                val v = parent.inflate(R.layout.horario_footer)
                FooterViewHolder(v)
            }
            TYPE_AD -> {
                val v = parent.inflate(R.layout.horario_ad)
                AdViewHolder(v)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    /**
     * Header and footer bind nothing. Items and ads read list[position - 1], so adapter position 1
     * binds list[0]. The index passed on is the list index, not the adapter position.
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
     * The header and footer checks must come first. Otherwise position 0 would read list[-1] and
     * the footer position would read list[list.size]. For a list of 3, positions are 0 header, 1
     * to 3 rows, and 4 footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            list[position - 1] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    /**
     * Counts ads as well as schedules.
     */
    private fun getBasicItemCount(): Int {
        return list.size
    }

    // One extra row for the header and one for the footer
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }

    private fun isPositionHeader(position: Int): Boolean = position == 0

    /**
     * With an empty list the footer sits at position 1, right after the header.
     */
    private fun isPositionFooter(position: Int): Boolean = position == list.size + 1

    /**
     * p is compared against the list index in ItemViewHolder.bind, not the adapter position. A
     * full refresh is used so the previously highlighted row is repainted as well.
     */
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Schedule, position: Int) = with(itemView) {

            // Recycled views keep the previous row's visibility, so every optional control is
            // hidden first. The steps below show only what applies to this schedule.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
            itemView.findViewById<TextView>(R.id.horariorow_info).hide()
            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
            itemView.findViewById<TextView>(R.id.horariorow_days).hide()
            itemView.findViewById<TextView>(R.id.horariorow_error).hide()
            itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()
            // The default icon is set first so a recycled row does not keep the alternate one.
            // Only the row whose id equals app.internal.sharedID gets ic_gps_map2.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)

            if (app.internal.sharedID == item.id)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)

            val sharedBY = app.firebase.settings.sharedBy

            // When sharedBy is 1, 2 or 3, rows with an entry in shares show both share and find.
            // Other rows show share unless sharing is already active. When sharedBy is 4, only
            // find appears, and only for rows in shares. Any other value leaves both hidden.
            if (sharedBY in arrayOf(1, 2, 3)) {
                when {
                    app.internal.shares.keys.contains(item.id) -> {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    }
                    app.internal.isSharing -> itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                    else -> itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                }
            } else if (sharedBY == 4 && app.internal.shares.keys.contains(item.id)) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
            }

            with (itemView.findViewById<TextView>(R.id.horariorow_hora)) {
                text = item.hour
            }

            with (itemView.findViewById<TextView>(R.id.horariorow_linha)) {
                text = item.signpost
            }

            with (itemView.findViewById<TextView>(R.id.horariorow_position)) {
                // item.pos is zero-based, so a pos of 0 displays as "#1".
                text = "#${item.pos + 1}"
            }

            with (itemView.findViewById<ImageView>(R.id.horariorow_apd)) {
                showIf(item.apd == "S")
            }

            // colorize returns a map, and the three keys read below must be present with Int and
            // Long values, or the casts throw.
            val bar1 = this@HorariosAdapter.colorize(item,
                    itemView.findViewById(R.id.horariorow_left_container),
                    itemView.findViewById(R.id.horariorow_quando),
                    asColor(app.currentCompany.toolbarColorID))

            val colorForDivider = bar1["colorForDivider"] as Int
            val myMilli = bar1["myMilli"] as Long
            val otherMilli = bar1["itemMilli"] as Long

            // Only the first and last address names are shown. A single address appears in both
            // fields.
            if (item.addresses.isNotEmpty()) with (itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container)) {
                show()
                setOnClickListener { showRouteListener(item) }
                findViewById<TextView>(R.id.horariorow_terminal1).text = item.addresses.first().name.trim()
                findViewById<TextView>(R.id.horariorow_terminal2).text = item.addresses.last().name.trim()
            }

            // The border may be a CardView or a LinearLayout depending on the inflated layout.
            // Either way it is cleared first, so only the row at index pos keeps colorForDivider.
            if (itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(null)

                if (pos == position)
                    (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(colorForDivider)
            } else if (itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(0x00000000)

                if (pos == position)
                    (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(colorForDivider)
            }

            // This check runs after the share rules above and can override them. Share stays
            // visible only when itemMilli falls between myMilli minus min(timeLimitToShare) and
            // myMilli plus min(2).
            if (otherMilli !in ((myMilli - min(app.firebase.settings.timeLimitToShare))..(myMilli + min(2))))
                itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()

            // The content description holds the alarm state: "o" = off, "*" = on
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            // The state is reset to off before the alarm check, so a recycled row does not keep
            // another schedule's state.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "o"

            // A saved alarm restores both the "on" state and its stored alarmID onto the item.
            if (app.user.alarms.containsKey(item.id)) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
                // Turning the alarm on draws a fresh random alarmID from 7483640..8483640. Turning
                // it off keeps the current alarmID, so the listener can still identify the alarm
                // being removed.
                if (it.contentDescription == "o") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    item.alarmID = (7483640..8483640).random()
                } else if (it.contentDescription == "*") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                // The listener receives the state after the toggle: "*" for on, "o" for off.
                item.position = position
                alarmListener(item, (it.contentDescription).toString())
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
                // Share and find record the list index on the item before calling out. The route
                // handler does not.
                item.position = position
                shareListener(item)
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                item.position = position
                findListener(item)
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {
                routeListener(item)
            }


        }

    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The header layout is static, so there is nothing to bind.
         */
        fun bind() {

        }

    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The footer layout is static, so there is nothing to bind.
         */
        fun bind() {

        }

    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item : AdView, position : Int) {

            // A recycled holder may still contain an earlier ad. Clearing it leaves this ad as the
            // container's only child.
            if (itemView.findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0)
                itemView.findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()

            // An AdView can only have one parent, so detach it before adding it here
            if (item.parent != null)
                (item.parent as ViewGroup).removeView(item)

            itemView.findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
        }

    }
}
