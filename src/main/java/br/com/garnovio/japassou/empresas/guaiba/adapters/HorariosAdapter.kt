/*
 * Feeds a RecyclerView with a schedule list framed by one header row and one footer row, where
 * each list entry is either a Schedule or a ready-made AdView. Adapter position p maps to list
 * index p - 1, so position 0 is the header and list.size + 1 is the footer. getItemViewType picks
 * the row kind, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the
 * list entry to the right holder. ItemViewHolder resets and redraws each schedule row from shared
 * app state. Taps go out through the constructor callbacks, and updateFilters moves the
 * highlighted row by setting pos and rebinding everything.
 */
package br.com.garnovio.japassou.empresas.guaiba.adapters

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
    var list: MutableList<Any>,
    var filterListener: (Schedule) -> Unit,
    var routeListener: (Schedule) -> Unit,
    var shareListener: (Schedule) -> Unit,
    var findListener: (Schedule) -> Unit,
    var alarmListener: (Schedule, String) -> Unit,
    var showRouteListener: (Schedule) -> Unit

) : BaseHorariosAdapter() {

    override fun getItemViewType(position: Int): Int {
        if (isPositionHeader(position))
            return TYPE_HEADER

        if (isPositionFooter(position))
            return TYPE_FOOTER

        // Entries that are not AdView are treated as Schedule rows; onBindViewHolder later casts
        // them to Schedule, so any other type fails at bind time.
        return if (list.get(position - 1) is AdView) {
            TYPE_AD
        } else {
            TYPE_ITEM
        }
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun isPositionFooter(position: Int): Boolean {
        // With three list entries, positions run 0 to 4: 0 is the header, 1 to 3 are entries, and
        // 4 is the footer.
        return position == list.size + 1
    }

    private val basicItemCount: Int
        get() = list.size

    override fun getItemCount(): Int {
        return basicItemCount + 1 + 1 // header and footer
    }

    internal inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {

        }
    }


    internal inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {

        }
    }

    internal inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * position is the list index, not the adapter position, and it is compared with pos to
         * decide the highlight.
         */
        fun bind(item: Schedule, position: Int) {
            // gone as padrao
            itemView.horariorow_btn_share.hide()
            // Rows are recycled, so every optional view starts hidden here and is shown again only
            // by the checks below.
            itemView.horariorow_btn_find.hide()
            itemView.horariorow_btn_route.hide()
            itemView.horariorow_btn_filter.hide()
            itemView.horariorow_info.hide()
            itemView.horariorow_btn_gps.hide()
            itemView.horariorow_days.hide()
            itemView.horariorow_error.hide()
            itemView.horariorow_terminals_container.hide()
            itemView.horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
            // Only the row whose id equals sharedID gets the second map icon; all other rows are
            // reset to the first.
            if (app.internal.sharedID == item.id) {
                itemView.horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)
            }

            val sharedBy = app.firebase.settings.sharedBy
            // For modes 1 to 3, a row already being shared shows both share and find. Any other
            // row shows share only while no share is active anywhere. Mode 4 shows just find for
            // shared rows, and any other value leaves both buttons hidden.
            if (sharedBy in arrayOf(1, 2, 3) ) {
                val isSharing = app.internal.shares.keys.contains(item.id)
                if (isSharing) {
                    itemView.horariorow_btn_share.showWithAnimation()
                    itemView.horariorow_btn_find.showWithAnimation()
                } else {
                    if (!app.internal.isSharing) {
                        itemView.horariorow_btn_share.showWithAnimation()
                    } else {
                        itemView.horariorow_btn_share.hideWithAnimation()
                    }

                }
            } else {
                if (sharedBy == 4) {
                    val isSharing = app.internal.shares.keys.contains(item.id)
                    if (isSharing) {
                        itemView.horariorow_btn_find.showWithAnimation()
                    }
                }
            }


            itemView.horariorow_hora.setText(item.hour)
            itemView.horariorow_linha.setText(item.via)
            itemView.horariorow_info.setText(item.info)
            itemView.horariorow_position.setText("#" + (item.pos + 1))

            // With via "X" and info "Y", both lines show. With only via, the line reads "via X".
            // With only info, that line takes the info text and the info view stays hidden.
            if (item.via.length > 0 && item.info.length > 0) {
                itemView.horariorow_info.show()
            } else {
                if (item.via.length > 0) {
                    itemView.horariorow_linha.setText("via ${item.via}")
                } else {
                    itemView.horariorow_linha.setText(item.info)
                }
            }
            itemView.horariorow_apd.showIf(item.apd == "S")

            // The casts below need colorize to return these three keys with Int and Long values; a
            // missing key makes the cast throw.
            val map = colorize(item, itemView.horariorow_left_container, itemView.horariorow_quando, app.currentCompany.toolbarColorID.asColor())

            val colorForDivider = map["colorForDivider"] as Int
            val myMilli = map["myMilli"] as Long
            val itemMilli = map["itemMilli"] as Long

            // The first and last addresses label the two ends. A single address shows the same
            // name in both places.
            if (item.addresses.isNotEmpty()) {
                val terminalsContainer = itemView.horariorow_terminals_container
                terminalsContainer.show()
                terminalsContainer.setOnClickListener {
                    showRouteListener(item)
                }

                val terminal1 = terminalsContainer.horariorow_terminal1
                val terminal1Name = item.addresses.first().name
                terminal1.setText(terminal1Name.trim())

                val terminal2 = terminalsContainer.horariorow_terminal2
                val terminal2Name = item.addresses.last().name
                terminal2.setText(terminal2Name.trim())
            }

            // The border can be a CardView or a LinearLayout depending on the inflated layout. Its
            // colour is cleared first so a recycled row does not keep an old highlight.
            val isCard = itemView.horariorow_border is CardView
            if (isCard) {
                (itemView.horariorow_border as? CardView)?.setCardBackgroundColor(null)
                if (pos == position) {
                    (itemView.horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
                }
            } else {
                (itemView.horariorow_border as? LinearLayout)?.setBackgroundColor(0)
                if (pos == position) {
                    (itemView.horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
                }
            }


            /*
                cria o range onde vai aparecer o botao de compartilhar
             */
            val range = (myMilli - min(app.firebase.settings.timeLimitToShare))..(myMilli + min(2))
            // The share button is shown only when itemMilli falls between myMilli minus the
            // configured share limit and myMilli plus min(2). This check runs after the sharing
            // checks above, so it can hide a share button they showed.
            if (!range.contains(itemMilli)) {
                itemView.horariorow_btn_share.hide()
            }

            itemView.horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            // contentDescription holds the bell's state: "o" means no alarm and "*" means an alarm
            // is set. It is reset here because the view may be recycled.
            itemView.horariorow_btn_notification.contentDescription = "o"

            if (app.user.alarms.containsKey(item.id)) {
                itemView.horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                itemView.horariorow_btn_notification.contentDescription = "*"
                // The stored alarmID is copied onto the item so the callback works on the existing
                // alarm rather than a new one.
                item.alarmID = app.user.alarms[item.id]!!.alarmID
            }

            itemView.horariorow_btn_notification.setOnClickListener {
                if (it.contentDescription == "o") {
                    itemView.horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    // Turning the alarm on creates a fresh random alarmID in 7483640..8483640.
                    // Turning it off keeps the current ID so the listener can identify the alarm.
                    item.alarmID = (7483640..8483640).random()
                } else if (it.contentDescription == "*") {
                    itemView.horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                // This is the index captured at bind time. It stays accurate only until the list
                // changes and the row is rebound.
                item.position = position
                alarmListener(item, it.contentDescription.toString())
            }

            itemView.horariorow_btn_share.setOnClickListener {
                item.position = position
                shareListener(item)
            }

            itemView.horariorow_btn_find.setOnClickListener {
                item.position = position
                findListener(item)
            }

            itemView.horariorow_btn_route.setOnClickListener {
                routeListener(item)
            }

        }
    }

    internal inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: AdView, position: Int) {
            // The container should hold only this ad, so any ad left from an earlier bind is
            // removed first.
            itemView.horarioad_container.let {
                if (it.childCount > 0) {
                    itemView.horarioad_container.removeAllViews()
                }
            }

            itemView.horarioad_container.let {
                // A view can have only one parent, and an AdView reused across binds may still be
                // attached elsewhere. It must be detached before addView, or addView throws.
                if (item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
            }

            itemView.horarioad_container.addView(item)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == TYPE_AD) {
            val view = parent.inflate(R.layout.horario_ad)
            viewHolder = AdViewHolder(view)
        } else if (viewType == TYPE_HEADER) {
            val view = parent.inflate(R.layout.horario_header)
            viewHolder = HeaderViewHolder(view)
        } else if (viewType == TYPE_ITEM) {
            val view = parent.inflate(R.layout.horario_row2)
            viewHolder = ItemViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = parent.inflate(R.layout.horario_footer)
            viewHolder = FooterViewHolder(view)
        } else {
            // Only the four row types from getItemViewType are expected, so any other value stops
            // with an exception.
            throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val headerHolder = holder as HeaderViewHolder?
            headerHolder!!.bind()

        } else if (holder is FooterViewHolder) {

            val footerHolder = holder as FooterViewHolder?
            footerHolder!!.bind()

        } else if (holder is ItemViewHolder) {

            // Entry rows subtract one from the adapter position to skip the header.
            val itemHolder = holder as ItemViewHolder?
            val actualPosition = position - 1
            val item = list.get(actualPosition) as Schedule
            itemHolder!!.bind(item, actualPosition)

        } else if (holder is AdViewHolder) {
            val adHolder = holder as AdViewHolder?
            val item = list.get(position - 1) as AdView
            adHolder!!.bind(item, position - 1)
        }
    }

    fun updateFilters(p: Int) {
        this.pos = p
        // Every row is rebound, so the old highlighted row is cleared and the row at index p is
        // coloured.
        notifyDataSetChanged()
    }

}
