/*
 * Shows a list of bus schedules in a RecyclerView, with an empty header row before the list and an
 * empty footer row after it; entries that are AdView instances become ad rows, and every other
 * entry is treated as a Schedule. getItemViewType and onBindViewHolder both shift the adapter
 * position by one to reach the list index, and that index is also what the selection marker pos is
 * compared with. Each schedule row first resets its toggled views and then shows buttons according
 * to app settings, share state, alarms and the time window. Button clicks call the listener
 * lambdas passed to the constructor.
 */
package br.com.garnovio.japassou.empresas.vimsa.adapters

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

class HorariosAdapter(
    var list: List<Any>,
    var filterListener: (item: Schedule) -> Unit,
    var routeListener: (item: Schedule) -> Unit,
    var shareListener: (item: Schedule) -> Unit,
    var findListener: (item: Schedule) -> Unit,
    var alarmListener: (item: Schedule, alarm: String) -> Unit,
    var gpsListener: (item: Schedule) -> Unit,
    var showRouteListener: (item: Schedule) -> Unit
) : BaseHorariosAdapter() {

    /**
     * Picks the layout and holder for the type returned by getItemViewType; any other type value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_AD -> {
                val inflatedView = parent.inflate(R.layout.horario_ad)
                AdViewHolder(inflatedView)
            }
            TYPE_HEADER -> {
                val inflatedView = parent.inflate(R.layout.horario_header)
                HeaderViewHolder(inflatedView)
            }
            TYPE_ITEM -> {
                val inflatedView = parent.inflate(R.layout.horario_row2)
                ItemViewHolder(inflatedView)
            }
            TYPE_FOOTER -> {
                val inflatedView = parent.inflate(R.layout.horario_footer)
                FooterViewHolder(inflatedView)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    /**
     * Adapter positions map to list indexes as position - 1, so with three entries, rows 1 to 3
     * read indexes 0 to 2. Header and footer rows bind nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position-1)
            is AdViewHolder -> holder.bind(list[position - 1] as AdView,position-1)
        }
    }

    /**
     * Header and footer are tested before the list is read, because row 0 would ask for index -1
     * and the footer row for index list.size, both out of bounds.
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

    /**
     * Two extra rows: with three entries the count is 5, with the header at 0 and the footer at 4.
     */
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1 // header and footer
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * Stores the selected list index in pos and rebinds every row, so only the row whose list
     * index equals p gets the highlighted border.
     */
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {}
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {}
    }

    /**
     * Binds one Schedule row; position is the list index, not the adapter position.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Schedule, position: Int) {

            // Holders are reused, so every view that may be shown below is hidden first; otherwise
            // a button shown for an earlier schedule would stay visible.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
            itemView.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
            itemView.findViewById<TextView>(R.id.horariorow_days).hide()
            itemView.findViewById<TextView>(R.id.horariorow_error).hide()
            itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

            // The find icon is reset to the first drawable and switched to the second only for the
            // schedule whose id equals app.internal.sharedID.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
            if (app.internal.sharedID == item.id) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
            }

            // For values 1 to 3, a schedule with an entry in shares shows both share and find;
            // otherwise share is shown only while nothing is being shared. For 4, only find can
            // appear. For any other value both buttons stay hidden.
            when (app.firebase.settings.sharedBy) {
                // 1, 2, 3 -> tem share e tem find
                1, 2, 3 -> {
                    when {
                        app.internal.shares.containsKey(item.id) -> {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                        }
                        !app.internal.isSharing -> {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        }
                        else -> {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                        }
                    }
                }
                // 4 -> nao tem share e tem find
                4 ->
                    if (app.internal.shares.containsKey(item.id)) {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    }
            }

            itemView.findViewById<TextView>(R.id.horariorow_hora).text = item.hour
            itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.signpost
            itemView.findViewById<TextView>(R.id.horariorow_info).text = item.via
            // pos is zero based here, so pos 0 is shown as "#1".
            itemView.findViewById<TextView>(R.id.horariorow_position).text = "#" + (item.pos + 1)
            itemView.findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

            // colorize returns its results in a map; each value is read by key and cast, so a
            // missing key or a value of another type fails at the cast.
            val m = colorize(
                item, itemView.findViewById(R.id.horariorow_left_container), itemView.findViewById<TextView>(R.id.horariorow_quando),
                app.currentCompany.toolbarColorID.asColor()
            )
            val colorForDivider = m["colorForDivider"] as Int
            val myMilli = m["myMilli"] as Long
            val itemMilli = m["itemMilli"] as Long

            /**
             * Mostra os terminais
             */
            if (item.addresses.isNotEmpty()) {
                // The click handler is set only when addresses exist; the container was hidden
                // above for the other case.
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showRouteListener.invoke(item)
                    }

                })
                // The first and last addresses are shown as the two ends; with a single address
                // both fields show the same trimmed name.
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).apply {
                    findViewById<TextView>(R.id.horariorow_terminal1).text =
                        item.addresses.first().name.trim()

                    findViewById<TextView>(R.id.horariorow_terminal2).text =
                        item.addresses.last().name.trim()
                }
            }

            /**
             * só pode ser compartilhado de timeLimitToShare minutos antes até 2 minutos depois
             */
            if (!(myMilli - app.firebase.settings.timeLimitToShare.min()..myMilli + 2.min()).contains(
                    itemMilli
                )
            ) {
                // This runs after the sharing rules above, so a share button they showed is still
                // hidden when itemMilli falls outside the window.
                itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            }

            // The border view may be a CardView or a LinearLayout, depending on the inflated
            // layout. Its color is cleared first, so a reused row does not keep an old highlight.
            if (itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(
                    null
                )
                if (pos == position)
                    (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(
                        colorForDivider
                    )
            } else if (itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(
                    0
                )
                if (pos == position)
                    (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(
                        colorForDivider
                    )
            }

            // contentDescription doubles as the alarm state: "o" means no alarm, "*" means an
            // alarm is set. The default is restored before the stored alarms are checked.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).apply {
                setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                contentDescription = "o"
            }

            if (app.user.alarms.containsKey(item.id)) {
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                // The stored alarm id is copied onto the item so that the listener receives it
                // when the alarm is turned off.
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            // Flips the icon and the marker, then passes the new marker to alarmListener. For
            // example, a click on "o" sends "*" with a fresh alarmID drawn by random() from the
            // range 7,483,640 to 8,483,640.
            itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
                if (it.contentDescription == "o") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).apply {
                        setImageResource(R.drawable.ic_notifications_grey_24dp)
                        contentDescription = "*"
                        item.alarmID = (7_483_640..8_483_640).random()
                    }
                } else if (it.contentDescription == "*") {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).apply {
                        setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        contentDescription = "o"
                    }
                }
                // The list index is written into the item before each listener call, so the
                // receiver knows which row was clicked; the route listeners do not get it.
                item.position = position
                alarmListener.invoke(item, it.contentDescription.toString())
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
                item.position = position
                shareListener.invoke(item)
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                item.position = position
                findListener.invoke(item)
            }

            itemView.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {
                routeListener.invoke(item)
            }

            // The GPS button is shown and pulsing only when the schedule has cars; otherwise it
            // stays hidden from the reset above.
            if (item.cars.isNotEmpty()) {
                itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).show()
                itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).startPulse()
            }

            itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).setOnClickListener {
                item.position = position
                gpsListener.invoke(item)
            }
        }
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * One AdView instance can belong to only one parent at a time. It is therefore detached
         * from the container it was last added to, and this holder's container is emptied, before
         * it is added here.
         */
        fun bind(item: AdView, position: Int) {
            itemView.findViewById<LinearLayout>(R.id.horarioad_container).apply {
                if (childCount > 0) {
                    this.removeAllViews()
                }
                if (item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
                this.addView(item)
            }
        }
    }
}
