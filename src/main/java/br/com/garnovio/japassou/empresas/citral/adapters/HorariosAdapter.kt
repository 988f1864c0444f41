/*
 * Turns a mixed list of Schedule entries and AdView banners into RecyclerView rows, with one empty
 * header at adapter position 0 and one empty footer at the end, so adapter position p maps to list
 * index p - 1. getItemViewType picks the row type from the position and the class of the list
 * element, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the element
 * to that holder's bind. Each schedule row first hides its optional controls, then shows them
 * again from app-wide sharing, alarm and GPS state, and sends clicks to the listener lambdas given
 * to the constructor. updateFilters stores the highlighted index in pos and rebinds every row.
 */
package br.com.garnovio.japassou.empresas.citral.adapters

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

import pyxis.uzuki.live.richutilskt.utils.getJSONString

/**
 * Every element of list must be a Schedule or an AdView: anything else is typed TYPE_ITEM and then
 * fails the Schedule cast in onBindViewHolder. gpsListener is the only optional callback and
 * defaults to doing nothing.
 */
class HorariosAdapter(
        var list: List<Any>,
        var filterListener: (Schedule) -> Unit,
        var routeListener: (Schedule) -> Unit,
        var shareListener: (Schedule) -> Unit,
        var findListener: (Schedule) -> Unit,
        var alarmListener: (Schedule, String) -> Unit,
        var gpsListener: (Schedule) -> Unit = {}
): BaseHorariosAdapter() {

        //INFLA O LAYOUT, verifica o tipo e associa às classes
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Any view type other than the four constants ends in a RuntimeException rather
                // than a blank row.
                return when {
                        viewType == TYPE_AD -> AdViewHolder(parent.inflate(R.layout.horario_ad))
                        viewType == TYPE_HEADER -> HeaderViewHolder(parent.inflate(R.layout.horario_header))
                        viewType == TYPE_ITEM -> ItemViewHolder(parent.inflate(R.layout.horario_row2))
                        viewType == TYPE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.horario_footer))
                        else -> throw RuntimeException("There is no type that matches the type " + viewType + " make sure your using types correctly")
                }
        }

        //Chama pelo método de Bind para popular o cabeçalho e o rodapé e o item de lista
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Header and footer carry no data, while items and ads read list[position - 1]
                // because the header occupies position 0, so position 1 binds list[0]. The holder
                // also receives that list index, not the adapter position.
                when (holder) {
                        is HeaderViewHolder -> holder.bind()
                        is FooterViewHolder -> holder.bind()
                        is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
                        is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
                }
        }

        //Retorna o tipo de Layout pelo position. Se for zero será header 0 -> N-1 será Item e o último será Footer
        override fun getItemViewType(position: Int): Int {
                // Header and footer must be tested before the list lookup: with 3 elements the
                // positions are 0 header, 1 to 3 list[0] to list[2], 4 footer, and reading
                // list[position - 1] at 0 or 4 would go out of bounds.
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

        //Conta os items adiciona o Header mais o Footer
        override fun getItemCount(): Int {
                // One extra row for the header and one for the footer, so an empty list still
                // shows 2 rows.
                return getBasicItemCount() + 1 + 1
        }

        private fun isPositionFooter(position: Int): Boolean {
                // list.size + 1 is the last position that getItemCount allows, so only the final
                // row is the footer.
                return position == list.size + 1
        }

        private fun isPositionHeader(position: Int): Boolean {
                return position == 0
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

                fun bind() {
                }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

                fun bind() {
                }
        }

        // Binds an AdView object that lives in the list, so the same banner view moves between
        // holders instead of being inflated.
        class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

                fun bind(item: AdView, position: Int) {
                        with(itemView) {
                                // Clears what a recycled holder was showing, so an earlier banner
                                // does not stay in the container next to the new one.
                                if (findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0)
                                        findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
                                // detach the ad from any previous parent before adding it here
                                if (item.parent != null) {
                                        (item.parent as ViewGroup).removeView(item)
                                }
                                // Done after the detach step because Android lets a View have only
                                // one parent, and addView throws IllegalStateException if the ad
                                // is still attached somewhere else.
                                findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
                        }
                }
        }

        // Declared inner so that bind can use the adapter's listeners and pos directly.
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

                fun bind(item: Schedule, position: Int) {
                        with(itemView) {
                                // Holders are recycled, so every optional control is hidden first,
                                // and only the checks below show them again for this schedule.
                                findViewById<ImageView>(R.id.horariorow_btn_share).hide()
                                findViewById<ImageView>(R.id.horariorow_btn_find).hide()
                                findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
                                findViewById<ImageView>(R.id.horariorow_btn_route).hide()
                                findViewById<TextView>(R.id.horariorow_days).hide()
                                findViewById<TextView>(R.id.horariorow_error).hide()
                                findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

                                // The find icon goes back to its default and changes only for the
                                // schedule whose id equals app.internal.sharedID.
                                findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
                                if (app.internal.sharedID == item.id)
                                        findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)


                                // With sharedBy 1 to 3, a schedule that has an active share shows
                                // share and find, and otherwise share shows only while the app is
                                // not sharing. With 4, only find is shown, and only for a shared
                                // schedule. Any other value leaves both hidden.
                                when (app.firebase.settings.sharedBy) {
                                        1, 2, 3 -> {
                                                if (app.internal.shares.keys.contains(item.id)) {
                                                        findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                                                        findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                                                } else if (!app.internal.isSharing) {
                                                        findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                                                } else {
                                                        findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                                                }
                                        }
                                        4 -> {
                                                if (app.internal.shares.keys.contains(item.id)) {
                                                        findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                                                }
                                        }
                                }

                                findViewById<TextView>(R.id.horariorow_hora).text = item.hour
                                findViewById<TextView>(R.id.horariorow_linha).text = item.via

                                findViewById<TextView>(R.id.horariorow_info).show()
                                // item.info is parsed as JSON on every bind, and a JSONException
                                // is thrown if it is not valid JSON. The vss and vcs fields are
                                // read with N/D as the fallback and shown in bold through HTML.
                                val o = JSONObject(item.info)
                                findViewById<TextView>(R.id.horariorow_info).text = ("sem seguro: <strong>${o.getJSONString("vss", "N/D")}</strong>, com seguro: <strong>${o.getJSONString("vcs", "N/D")}</strong>").asHtml()

                                // update days week
                                findViewById<TextView>(R.id.horariorow_days).show()
                                findViewById<TextView>(R.id.horariorow_days).text = item.day

                                // item.pos is displayed one-based, so pos 0 shows as #1. It is
                                // separate from the adapter's pos used for highlighting.
                                findViewById<TextView>(R.id.horariorow_position).text = "#${(item.pos + 1)}"
                                // The apd icon appears only when apd equals exactly "S".
                                findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

                                // colorize's result is read by key and cast without checks, so it
                                // must contain colorForDivider as Int and myMilli and itemMilli as
                                // Long, or these casts throw.
                                val map = colorize(item, findViewById<RelativeLayout>(R.id.horariorow_left_container), findViewById<TextView>(R.id.horariorow_quando), app.currentCompany.toolbarColorID.asColor())
                                val colorForDivider = map["colorForDivider"] as Int
                                val myMilli = map["myMilli"] as Long
                                val itemMilli = map["itemMilli"] as Long

                                // update terminais
                                if (item.routes.isNotEmpty()) {
                                        findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
                                        // The first and last routes name the two terminals; with a
                                        // single route, both show the same name.
                                        findViewById<TextView>(R.id.horariorow_terminal1).text = item.routes.first().name.trim()
                                        findViewById<TextView>(R.id.horariorow_terminal2).text = item.routes.last().name.trim()
                                }

                                // The border view may be a CardView or a LinearLayout. In both
                                // cases its color is cleared first, so a recycled row loses an old
                                // highlight, and it is colored again only when this list index
                                // equals pos.
                                if (itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                                        (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(null)
                                        if (pos == position)
                                                (itemView.findViewById<View>(R.id.horariorow_border) as? CardView)?.setCardBackgroundColor(colorForDivider)

                                } else if (itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                                        (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(0)
                                        if (pos == position) {
                                                (itemView.findViewById<View>(R.id.horariorow_border) as? LinearLayout)?.setBackgroundColor(colorForDivider)
                                        }
                                }

                                // Runs after the sharedBy block and overrides it: share stays
                                // visible only when itemMilli lies in the inclusive range from
                                // myMilli minus timeLimitToShare.min() to myMilli plus 2.min().
                                if (itemMilli !in myMilli - app.firebase.settings.timeLimitToShare.min()..myMilli + 2.min())
                                        findViewById<ImageView>(R.id.horariorow_btn_share).hide()


                                // The filter button is hidden but still gets its click listener.
                                with(findViewById<ImageView>(R.id.horariorow_btn_filter)) {
                                        hide()
                                        setOnClickListener {
                                                filterListener(item)
                                        }
                                }

                                // contentDescription doubles as the alarm flag, "o" for none and
                                // "*" for set. It is reset on each bind and then set from
                                // app.user.alarms.
                                findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                                findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "o"
                                if (app.user.alarms.containsKey(item.id)) {
                                        findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                                        findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                                        // The !! relies on the containsKey check just above, and
                                        // it copies the stored alarmID onto the item.
                                        item.alarmID = app.user.alarms[item.id]!!.alarmID
                                }


                                with(findViewById<ImageView>(R.id.horariorow_btn_notification)) {

                                        // A click flips the flag and icon. Turning the alarm on
                                        // draws a fresh alarmID from the range 7483640..8483640,
                                        // and turning it off keeps the existing id. The listener
                                        // receives the new flag, "*" or "o".
                                        setOnClickListener {
                                                if (contentDescription == "o") {
                                                        findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                                                        contentDescription = "*"
                                                        item.alarmID = (7483640..8483640).random()
                                                } else if (contentDescription == "*") {
                                                        findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                                                        contentDescription = "o"
                                                }
                                                // Every click handler first writes the list index
                                                // into item.position, so the callback knows which
                                                // row was used.
                                                item.position = position
                                                alarmListener(item, contentDescription.toString())
                                        }
                                }

                                with(findViewById<ImageView>(R.id.horariorow_btn_share)) {
                                        setOnClickListener {
                                                item.position = position
                                                shareListener(item)
                                        }
                                }
                                with(findViewById<ImageView>(R.id.horariorow_btn_find)) {
                                        setOnClickListener {
                                                item.position = position
                                                findListener(item)
                                        }
                                }
                                with(findViewById<ImageView>(R.id.horariorow_btn_route)) {
                                        setOnClickListener {
                                                item.position = position
                                                routeListener(item)
                                        }
                                }
                                // The GPS button, hidden at the top of bind, is shown and starts
                                // pulsing only when the schedule has cars.
                                if (item.cars.isNotEmpty()) {
                                        findViewById<PulseView>(R.id.horariorow_btn_gps).show()
                                        findViewById<PulseView>(R.id.horariorow_btn_gps).startPulse()
                                }
                                with(findViewById<PulseView>(R.id.horariorow_btn_gps)) {
                                        setOnClickListener {
                                                item.position = position
                                                gpsListener(item)
                                        }
                                }
                        }
                }
        }

        // position is compared against the list index in ItemViewHolder.bind, and
        // notifyDataSetChanged rebinds every row, so the old highlight is cleared and the new one
        // applied.
        fun updateFilters(position: Int) {
                pos = position
                notifyDataSetChanged()
        }
}
