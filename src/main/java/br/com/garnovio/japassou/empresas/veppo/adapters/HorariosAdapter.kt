/*
 * Shows a scrolling list of schedule rows mixed with ad banners, with a header row at position 0
 * and a footer row after the last entry. getItemViewType picks the row kind from the position and
 * from the runtime type of each list element. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the element at position minus one to the holder. Schedule rows read
 * shared app state (shares, alarms, settings) to decide which buttons appear, and they report taps
 * through the constructor's lambdas. updateFilters sets the highlighted row index pos and redraws
 * every row.
 */
package br.com.garnovio.japassou.empresas.veppo.adapters

import android.graphics.Color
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
import br.com.garnovio.japassou.extensions.asHtml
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

import org.json.JSONObject

import pyxis.uzuki.live.richutilskt.utils.RichUtils

/**
 * Elements of list are expected to be Schedule or AdView. Any other element is typed as an item
 * row, so its cast to Schedule in onBindViewHolder throws.
 */
class HorariosAdapter(
    var list: List<Any>,
    var filterListener: (Schedule) -> Unit,
    var routeListener: (Schedule) -> Unit,
    var shareListener: (Schedule) -> Unit,
    var findListener: (Schedule) -> Unit,
    var alarmListener: (Schedule, String) -> Unit,
    var showRouteListener: (Schedule) -> Unit = {}
) : BaseHorariosAdapter() {

    // Each view type gets its own layout. A type outside the four known ones throws instead of
    // returning a blank holder.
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
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    // Position 0 is the header, so list items are shifted by one
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class decides which bind runs. The header and footer binds set nothing, so
        // only item and ad rows read from list.
        when(holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
            is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
        }
    }

    // Header and footer are checked before list is indexed, because positions 0 and list.size + 1
    // would fall outside list. For example, with three elements, position 0 is the header,
    // positions 1 to 3 read list[0] to list[2], and position 4 is the footer.
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) {
            TYPE_HEADER
        } else if (isPositionFooter(position)) {
            TYPE_FOOTER
        } else if (list[position - 1] is AdView) {
            TYPE_AD
        } else TYPE_ITEM
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    // Adds one row for the header and one for the footer, so an empty list still yields 2 rows.
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }

    // The footer sits after the header plus every list element, so it is always the last adapter
    // position.
    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    // p is compared with the list index given to ItemViewHolder.bind, not with the adapter
    // position. Every row is rebound so the row that was highlighted before loses its coloured
    // border.
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * position is the list index, which is the adapter position minus one. All optional
         * controls are hidden first because holders are recycled, and a reused view would
         * otherwise keep the buttons of the row it showed before.
         */
        fun bind(item: Schedule, position: Int) {
            with (itemView) {
                findViewById<ImageView>(R.id.horariorow_btn_share).hide()
                findViewById<ImageView>(R.id.horariorow_btn_find).hide()
                findViewById<ImageView>(R.id.horariorow_btn_route).hide()
                findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
                findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
                findViewById<TextView>(R.id.horariorow_error).hide()
                findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

                // The default icon is reset on every bind for the same recycling reason. Only the
                // row whose id equals sharedID gets the alternate icon.
                findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
                if (app.internal.sharedID == item.id) {
                    findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
                }

                // For sharedBy 1, 2 or 3, a row already in shares shows both share and find.
                // Otherwise share appears only while the user is not sharing. For 4, only find
                // appears, and only for shared rows. Any other value leaves both hidden.
                when (app.firebase.settings.sharedBy) {
                    1, 2, 3 -> {
                        when {
                            app.internal.shares.keys.contains(item.id) -> {
                                findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                                findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                            }
                            app.internal.isSharing.not() -> findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                            else -> findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                        }
                    }
                    4 -> {
                        if (app.internal.shares.keys.contains(item.id)) findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    }
                }
                findViewById<TextView>(R.id.horariorow_hora).text = item.hour
                findViewById<TextView>(R.id.horariorow_linha).text = item.signpost
                // The JSONObject constructor throws JSONException if info is not valid JSON. Each
                // missing key is shown as "N/D" instead.
                val json = JSONObject(item.info)
                findViewById<TextView>(R.id.horariorow_info).text =
                    "sem seguro: <strong>${RichUtils.getJSONString(json, "vss", "N/D")}</strong>, com seguro: <strong>${RichUtils.getJSONString(
                        json,
                        "vcs",
                        "N/D"
                    )}</strong>, promocional: <strong>${RichUtils.getJSONString(json, "vp", "N/D")}</strong>, distância (km): <strong>${RichUtils.getJSONString(
                        json,
                        "dis",
                        "N/D"
                    )}</strong>, duração (h): <strong>${RichUtils.getJSONString(
                        json,
                        "dur",
                        "N/D"
                    )}</strong>, assentos livres: <strong>${RichUtils.getJSONString(
                        json,
                        "sea",
                        "N/D"
                    )}".asHtml()
                // item.pos is shown as a 1-based rank, so pos 0 reads "#1".
                findViewById<TextView>(R.id.horariorow_position).text = "#${item.pos + 1}"
                findViewById<TextView>(R.id.horariorow_days).show()
                findViewById<TextView>(R.id.horariorow_days).text = item.variant
                findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

                // The casts below throw if the returned map lacks any of these three keys or holds
                // another type under them.
                val colors = colorize(
                    item,
                    findViewById(R.id.horariorow_left_container),
                    findViewById(R.id.horariorow_quando),
                    app.currentCompany.toolbarColorID.asColor()
                )
                val colorForDivider = colors["colorForDivider"] as Int
                val myMilli = colors["myMilli"] as Long
                val itemMilli = colors["itemMilli"] as Long

                when {
                    // The border view is either a CardView or a LinearLayout, depending on the
                    // layout in use. In both cases the colour is cleared first and then set only
                    // for the row whose index equals pos.
                    findViewById<View>(R.id.horariorow_border) is CardView -> {
                        (findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(null)
                        if (pos == position) (findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(colorForDivider)
                    }
                    findViewById<View>(R.id.horariorow_border) is LinearLayout -> {
                        (findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(Color.TRANSPARENT)
                        if (pos == position) (findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(colorForDivider)
                    }
                }

                // Share stays visible only inside a window that runs from timeLimitToShare.min()
                // before myMilli to 2.min() after it. A departure outside that window hides the
                // button even if the sharedBy rules above showed it.
                if (itemMilli !in (myMilli - app.firebase.settings.timeLimitToShare.min())..(myMilli + 2.min()))
                    findViewById<ImageView>(R.id.horariorow_btn_share).hide()

                // The content description marks the alarm state: "o" off, "*" on
                findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "o"
                // When an alarm already exists for this id, its alarmID is copied into item, so a
                // later tap to switch it off carries the id of that same alarm.
                if (app.user.alarms.containsKey(item.id)) {
                    findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                    val alarm = app.user.alarms[item.id]!!
                    item.alarmID = alarm.alarmID
                }

                // Each tap flips the state held in the content description. Switching on draws a
                // new random alarmID from 7483640 to 8483640, and switching off keeps the id
                // already stored. A description other than "o" or "*" is passed through unchanged.
                findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
                    var description = it.contentDescription
                    if (description == "o") {
                        findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                        it.contentDescription = "*"
                        description = "*"
                        item.alarmID = (7483640..8483640).random()
                    } else if (description == "*") {
                        findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        it.contentDescription = "o"
                        description = "o"
                    }

                    // The list index captured at bind time is stored on item so that the callback
                    // can tell which row was tapped.
                    item.position = position
                    alarmListener(item, description.toString())
                }

                findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
                    item.position = position
                    shareListener(item)
                }
                findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                    item.position = position
                    findListener(item)
                }
                // Unlike share and find, the route callback does not set item.position.
                findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {
                    routeListener(item)
                }

            }
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            with (itemView) {

            }
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            with (itemView) {

            }
        }
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * An AdView can have only one parent, so it is removed from any earlier container before
         * addView, which would otherwise throw IllegalStateException. The container is emptied
         * first so that a recycled holder never shows two ads.
         */
        fun bind(item: AdView, position: Int) {
            with(itemView) {
                if (findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0) findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
                if (item.parent != null) (item.parent as ViewGroup).removeView(item)
                findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
            }
        }
    }
}
