/*
 * Shows a schedule list in a RecyclerView with a fixed header row at position 0, a footer row
 * after the last entry, and list elements in between that are either Schedule entries or AdView
 * banners. Each adapter position maps to list index position - 1, so a three-element list gives
 * five rows: header at 0, list[0..2] at 1 to 3, footer at 4. getItemViewType picks the holder type
 * from the element's class. ItemViewHolder sets up a Schedule row from app-wide sharing, alarm and
 * settings state and sends user taps to the constructor callbacks. updateFilters stores the
 * highlighted index in pos and redraws every row.
 */
package br.com.garnovio.japassou.empresas.vicasa.adapters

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

class HorariosAdapter(
                      var list: MutableList<Any>,
                      var filterListener: (schedule: Schedule) -> Unit,
                      var routeListener: (schedule: Schedule) -> Unit,
                      var shareListener: (schedule: Schedule) -> Unit,
                      var findListener: (schedule: Schedule) -> Unit,
                      var alarmListener: (schedule: Schedule, desc: String) -> Unit,
                      var showRouteListener: (schedule: Schedule) -> Unit = { schedule: Schedule -> }
) : BaseHorariosAdapter() {

    // Each view type gets its own layout and holder class, and onBindViewHolder dispatches on that
    // holder class.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == TYPE_AD) {
            val view: View = parent.inflate(R.layout.horario_ad)
            holder = AdViewHolder(view)
        } else if (viewType == TYPE_HEADER) {
            val view = parent.inflate(R.layout.vicasa_horario_header)
            holder = HeaderViewHolder(view)
        } else if (viewType == TYPE_ITEM) {
            val view = parent.inflate(R.layout.horario_row2)
            holder = ItemViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = parent.inflate(R.layout.vicasa_horario_footer)
            holder = FooterViewHolder(view)
        } else {
            // Reached only if getItemViewType returns a value outside the four constants.
            throw RuntimeException("There is no type that matches the type " + viewType +
                    " make sure your using types correctly");
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {

            holder.bind()

        } else if (holder is FooterViewHolder) {

            holder.bind()

        } else if (holder is ItemViewHolder) {

            // Both the lookup and the position handed to bind use the list index, not the adapter
            // position. The cast holds because getItemViewType chose this holder from the same
            // element.
            holder.bind(list.get(position - 1) as Schedule, position - 1)

        } else if (holder is AdViewHolder) {

            holder.bind(list.get(position - 1) as AdView, position - 1)

        }
    }

    // Header and footer are checked first, because positions 0 and list.size + 1 have no list
    // element to inspect.
    override fun getItemViewType(position: Int): Int {
        return  (
                if (isPositionHeader(position)) {
                    TYPE_HEADER
                } else if (isPositionFooter(position)) {
                    TYPE_FOOTER
                } else if (list.get(position - 1) is AdView) {
                    TYPE_AD
                } else {
                    TYPE_ITEM
                }
                )
    }

    private fun getBasicItemCount(): Int {
        return list.size
    }

    override fun getItemCount(): Int {
        // Two fixed rows are added, so an empty list still shows the header and footer.
        return getBasicItemCount() + 1 /*header*/ + 1 /*footer*/
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    // p is compared against the list index passed to ItemViewHolder.bind. A full
    // notifyDataSetChanged clears the highlight on the old row and draws it on the new one.
    fun updateFilters(p: Int) {
        pos = p
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind(item: Schedule, position: Int) {
            with(itemView) {

                // esconde tudo
                itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
                // Every optional control is hidden first because holders are recycled, so the
                // later steps only need to show what applies to this row.
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
                itemView.findViewById<ImageView>(R.id.horariorow_btn_route).hide()
                itemView.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
                itemView.findViewById<TextView>(R.id.horariorow_info).hide()
                itemView.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
                itemView.findViewById<TextView>(R.id.horariorow_days).hide()
                itemView.findViewById<TextView>(R.id.horariorow_error).hide()
                itemView.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

                // verifica compartilhamento
                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
                // The find icon is reset before the check for the same reason: a recycled view may
                // still show the shared icon.
                if (app.internal.sharedID == item.id) {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
                }

                val shareBy = app.firebase.settings.sharedBy
                // With sharedBy 1, 2 or 3, a schedule in the shares map shows both share and find.
                // Any other schedule shows share only while no sharing is active. With 4, only
                // find appears, and only for a shared schedule. Any other value leaves both
                // buttons hidden.
                if (intArrayOf(1, 2, 3).contains(shareBy)) {
                    if (app.internal.shares.containsKey(item.id)) {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    } else {
                        if (!app.internal.isSharing) {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        } else {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                        }
                    }
                } else {
                    if (shareBy == 4) {
                        // shareBy == 4
                        if (app.internal.shares.containsKey(item.id)) {
                            itemView.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                        }
                    }
                }

                // prenche
                itemView.findViewById<TextView>(R.id.horariorow_hora).text = item.hour
                itemView.findViewById<TextView>(R.id.horariorow_linha).text = item.signpost
                // info
                itemView.findViewById<TextView>(R.id.horariorow_info).show()
                // lineID is nullable, so the info text may be cleared even though the view is
                // shown.
                val infoText: String? = item.lineID
                itemView.findViewById<TextView>(R.id.horariorow_info).text = infoText
                // position
                itemView.findViewById<TextView>(R.id.horariorow_position).text = "#" + (item.pos + 1)
                // apd
                val apd = item.apd
                // The indicator is shown only for the exact value "S".
                itemView.findViewById<ImageView>(R.id.horariorow_apd).showIf(apd == "S")

                // colorize returns its results in an untyped map. The casts below throw if a key
                // is missing or has a different type.
                val mm: MutableMap<String, Any> = this@HorariosAdapter.colorize(
                        item,
                        itemView.findViewById<RelativeLayout>(R.id.horariorow_left_container),
                        itemView.findViewById<TextView>(R.id.horariorow_quando),
                        asColor(app.currentCompany.toolbarColorID!!)
                )
                val colorForDivider: Int = mm["colorForDivider"] as Int
                val myMilli: Long = mm["myMilli"] as Long
                val itemMilli: Long = mm["itemMilli"] as Long

                // The border view may be a CardView or a LinearLayout, depending on the inflated
                // layout. Both branches clear the background before applying the highlight, so
                // recycled rows lose a stale highlight.
                if (itemView.findViewById<View>(R.id.horariorow_border) is CardView) {
                    val cardView = itemView.findViewById<View>(R.id.horariorow_border) as CardView?
                    cardView!!.setCardBackgroundColor(null)
                    if (pos == position) {
                        cardView!!.setCardBackgroundColor(colorForDivider)
                    }
                } else if (itemView.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                    val linearLayout = itemView.findViewById<View>(R.id.horariorow_border) as LinearLayout
                    linearLayout.setBackgroundColor(Color.TRANSPARENT)
                    if (pos == position) {
                        linearLayout.setBackgroundColor(colorForDivider)
                    }
                }

                // The share button stays visible only when itemMilli falls in the inclusive range
                // from myMilli - min(timeLimitToShare) to myMilli + min(2). This overrides the
                // visibility chosen by the sharing rules above.
                val startRange = myMilli - min(app.firebase.settings.timeLimitToShare)
                val endRange = myMilli + min(2)
                if (!(startRange..endRange).contains(itemMilli)) {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
                }

                // The content description stores the alarm state on the view itself: "o" means no
                // alarm and "*" means alarm set. The click handler reads it back.
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setContentDescription("o")
                if (app.user.alarms.containsKey(item.id)) {
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setContentDescription("*")
                    // Copies the stored alarm's ID onto the schedule. The !! throws if the map
                    // holds the key with a null value.
                    item.alarmID = app.user.alarms.get(item.id)!!.alarmID
                }
                // Each tap flips between the two states and passes the new state string to
                // alarmListener. The alarmID is not cleared when switching off, so the listener
                // still gets the ID to cancel.
                itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener { view ->
                    if (view.contentDescription == "o") {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                        view.setContentDescription("*")
                        // IntRange includes both ends, so the ID comes from 7483640 through
                        // 8483640.
                        item.alarmID = IntRange(7483640, 8483640).random()
                    } else if (view.contentDescription == "*") {
                        itemView.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                        view.setContentDescription("o")
                    }
                    // The list index is written onto the schedule before each callback so the
                    // receiver can find the row. The route click skips this step.
                    item.position = position
                    alarmListener(item, view.getContentDescription().toString())
                }

                itemView.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener(View.OnClickListener {
                    item.position = position
                    shareListener(item)
                })

                itemView.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener(View.OnClickListener {
                    item.position = position
                    findListener(item)
                })

                itemView.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener(View.OnClickListener {
                    routeListener(item)
                })

            }//with
        }//bind
    }//holder

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Header and footer layouts are static, so their bind methods set nothing.
         */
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

        /**
         * The AdView instance comes from the list and may still be attached to another recycled
         * row.
         */
        fun bind(item: AdView, position: Int) {
            with(itemView) {

                // Clears the container so a recycled holder never shows two ads.
                if (itemView.findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0) {
                    itemView.findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
                }
                // A view can have only one parent, and addView throws IllegalStateException if the
                // ad is still attached elsewhere, so it is detached first.
                if (item.parent != null) {
                    (item.parent as ViewGroup).removeView(item)
                }
                itemView.findViewById<LinearLayout>(R.id.horarioad_container).addView(item)

            }
        }
    }
}//adapter
