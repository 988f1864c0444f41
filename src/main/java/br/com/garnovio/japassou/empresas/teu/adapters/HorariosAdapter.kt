/*
 * Feeds a RecyclerView with a header row, one row per list entry and a footer row, where each
 * entry is either a Schedule or a ready-made AdView. getItemViewType shifts positions by one for
 * the header and picks the layout, onCreateViewHolder inflates it, and onBindViewHolder maps the
 * adapter position back to list index position - 1. Schedule rows reset their recycled views, then
 * show buttons, colors and a highlight based on shared app state and the pos field. Clicks go to
 * the constructor's callbacks with the row index stored on the Schedule. updateFilters changes pos
 * and rebinds every row.
 */
package br.com.garnovio.japassou.empresas.teu.adapters

import android.annotation.SuppressLint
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

class HorariosAdapter(var list: MutableList<Any>,
                      var filterListener: (Schedule) -> Unit,
                      var routeListener: (Schedule) -> Unit,
                      var shareListener: (Schedule) -> Unit,
                      var findListener: (Schedule) -> Unit,
                      var alarmListener: (Schedule, contentDescription: String) -> Unit,
                      var gpsListener: (Schedule) -> Unit,
                      var showRouteListener: (Schedule) -> Unit) : BaseHorariosAdapter() {

    // ==== region create ----------

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each view type gets its own layout and holder; an unknown type raises a RuntimeException
        // instead of returning a holder.
        return when (viewType) {
            TYPE_ITEM -> {
                val v = parent.inflate(R.layout.horario_row2);
                ItemViewHolder(v)
            }

            TYPE_AD -> {
                val v = parent.inflate(R.layout.horario_ad);
                AdViewHolder(v)
            }

            TYPE_HEADER -> {
                val v = parent.inflate(R.layout.horario_header);
                HeaderViewHolder(v)
            }

            TYPE_FOOTER -> {
                val v = parent.inflate(R.layout.horario_footer);
                FooterViewHolder(v)
            }

            else -> {
                // Reached only if getItemViewType returns a value other than the four constants
                // handled above.
                throw RuntimeException("There is no type that matches the type $viewType" +
                        " make sure your using types correctly")
            }
        }
    }

    // endregion ----------
    // ==== region bind ----------

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class, not the position, selects the bind path; header and footer rows take
        // no data.
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()

            is ItemViewHolder -> {
                // Position 0 is the header, so adapter position p reads list[p - 1]; with a
                // 3-entry list, positions 1..3 read indices 0..2. The cast relies on
                // getItemViewType having found a non-AdView at that index.
                holder.bind(list[position - 1] as Schedule, position - 1)
            }

            is AdViewHolder -> {
                // The AdView instance stored in the list is itself the row content and is moved
                // into this holder's container.
                holder.bind(list[position - 1] as AdView, position - 1)
            }
        }
    }

    // endregion ----------
    // ==== region itemcount----------

    override fun getItemViewType(position: Int): Int {
        // Header and footer are checked first so list[position-1] is only read for positions
        // 1..list.size; reading it at 0 or list.size + 1 would go out of bounds.
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            // item is at the bottom
            isPositionFooter(position) -> TYPE_FOOTER
            // item is in the middle, add 1 for the header
            list[position-1] is AdView -> TYPE_AD
            // if not header, footer or custom item type just return viewtype item
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount():Int {
        return list.size
    }

    // add 1 for header and 1 for footer
    override fun getItemCount(): Int {
        // For a list of 3 entries this returns 5: header at 0, entries at 1–3, footer at 4. An
        // empty list still yields the header and footer rows.
        return getBasicItemCount() + 1 + 1
    }

    private fun isPositionFooter(position: Int): Boolean {
        // Matches the last adapter position, list.size + 1, given the count returned by
        // getItemCount.
        return position == list.size + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    // endregion ----------
    // ==== region general ----------

    fun updateFilters(p: Int) {
        // pos is compared with each row's list index in ItemViewHolder.bind to pick the
        // highlighted row; notifyDataSetChanged rebinds every row, so the old highlight is cleared
        // as well.
        pos = p
        notifyDataSetChanged()
    }

    // endregion

    // region view holders

    inner class HeaderViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {

        fun bind() = with(itemView) {

        }

    }

    inner class FooterViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {

        fun bind() = with(itemView) {

        }

    }

    @SuppressLint("SetTextI18n")
    inner class ItemViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) { // item

        /**
         * Views are recycled, so each optional control is hidden first and shown again only when
         * this item qualifies; without the reset, a previous row's buttons would leak into this
         * one.
         */
        fun bind(item: Schedule, position: Int) = with(itemView) {
            // -------- gone

            horariorow_btn_share.hide()
            horariorow_btn_find.hide()
            horariorow_btn_filter.hide()
            horariorow_btn_gps.hide()
            horariorow_days.hide()
            horariorow_error.hide()
            horariorow_terminals_container.hide()

            // --------

            horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1) // 4

            // The find icon was just reset to the first drawable and switches only when this
            // item's id equals app.internal.sharedID.
            if (app.internal.sharedID == item.id) // 5
                horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)

            // With sharedBy 1, 2 or 3, an item in app.internal.shares shows share and find;
            // otherwise share shows only while app.internal.isSharing is false. With 4 only find
            // can appear, and any other value leaves both hidden.
            when (app.firebase.settings.sharedBy) {
                1,2,3 -> {
                    if (app.internal.shares.keys.contains(item.id)) {
                        horariorow_btn_share.showWithAnimation()
                        horariorow_btn_find.showWithAnimation()
                    } else {
                        if (!app.internal.isSharing)
                            horariorow_btn_share.showWithAnimation()
                        else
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
            horariorow_info.text = item.abbr
            // item.pos is zero-based, so pos 0 displays as "#1".
            horariorow_position.text = "#"+(item.pos + 1)

            horariorow_apd.showIf(item.apd == "S") // 5 - apd

            // colorize returns a map, and the three keys read below must be present with these
            // types or the casts throw.
            val map = colorize(item, horariorow_left_container, horariorow_quando,
                    app.currentCompany.toolbarColorID.asColor())
            val colorForDivider = map["colorForDivider"] as Int
            val myMilli = map["myMilli"] as Long
            val itemMilli = map["itemMilli"] as Long

            // The labels take the first and last address names; with a single address both show
            // the same name.
            if (item.addresses.isNotEmpty()) {
                horariorow_terminals_container.show()

                horariorow_terminals_container.setOnClickListener {
                    showRouteListener(item)
                }

                horariorow_terminal1.text = item.addresses.first().name.trim()
                horariorow_terminal2.text = item.addresses.last().name.trim()
            }

            // 5 - habilitar o botão share
            val shareLimit = (myMilli - min(app.firebase.settings.timeLimitToShare))..(myMilli + min(2))

            // Share stays visible only when itemMilli lies in the closed range from myMilli minus
            // min(timeLimitToShare) to myMilli plus min(2). This check can only hide the button,
            // so the sharedBy logic above still decides whether it appears at all.
            if (!shareLimit.contains(itemMilli)) {
                // out of range
                horariorow_btn_share.hide()
            }

            // horariorow_border may be a CardView or a LinearLayout. Each branch clears the
            // recycled background before applying colorForDivider when this row's index equals
            // pos; any other view type is left untouched.
            val v = horariorow_border

            if (v is CardView) {
                // --- keep this order
                v.setCardBackgroundColor(null)
                if (pos == position) {
                    // --- keep this order
                    v.setCardBackgroundColor(colorForDivider)
                }
            } else {
                if (v is LinearLayout) {
                    // --- keep this order
                    v.setBackgroundColor(Color.TRANSPARENT)
                    if (pos == position) {

                        // --- keep this order
                        v.setBackgroundColor(colorForDivider)
                    }
                }
            }

            // -------- sino
            horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            // contentDescription doubles as the toggle state: "o" means no alarm and "*" means an
            // alarm is set. It is reset here because the recycled view may still hold the previous
            // row's value.
            horariorow_btn_notification.contentDescription = "o"

            if (app.user.alarms.containsKey(item.id)) {
                horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                horariorow_btn_notification.contentDescription = "*"
                // The existing alarmID is copied from app.user.alarms so the listener sees that
                // alarm rather than a new one; the !! relies on the containsKey check just above.
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            horariorow_btn_notification.setOnClickListener {
                // A click flips both icon and state, and turning the alarm on draws a fresh random
                // alarmID from the fixed range. The listener receives the new state string, so it
                // decides whether to create or cancel.
                if (it.contentDescription == "o") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    item.alarmID = (7483640..8483640).random()
                } else if (it.contentDescription == "*") {
                    horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                // position is stored on the item before each callback so listeners can locate the
                // row; the route button is the only one that does not set it.
                item.position = position
                alarmListener(item, it.contentDescription.toString())
            }
            // --------

            horariorow_btn_share.setOnClickListener {
                item.position = position
                shareListener(item)
            }

            // -------- find
            horariorow_btn_find.setOnClickListener {
                item.position = position
                findListener(item)
            }


            horariorow_btn_route.setOnClickListener {
                routeListener(item)
            }

            // -------- gps pin

            if (item.car.id.length > 0) {
                // The GPS button is shown and pulsing only when the item has a non-empty car id;
                // otherwise it stays hidden from the reset at the top.
                horariorow_btn_gps.show() // 2 mostrar o botão
                horariorow_btn_gps.startPulse()
            }

            horariorow_btn_gps.setOnClickListener { // 3
                item.position = position
                gpsListener(item)
            }
        }
    }


    inner class AdViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {

        fun bind(item: AdView, position: Int) = with(itemView) {

            // The container holds at most the ad bound last, and clearing it first drops an ad
            // from an earlier binding of this holder.
            if (horarioad_container.getChildCount() > 0)
                horarioad_container.removeAllViews()

            // detach the ad from any previous container before adding it here
            if (item.parent != null) {
                (item.parent as ViewGroup).removeView(item)
            }

            // A view may have only one parent at a time, and addView throws if the view still has
            // one, so the detach step above must run first.
            horarioad_container.addView(item)

        }

    }

    // endregion
}
