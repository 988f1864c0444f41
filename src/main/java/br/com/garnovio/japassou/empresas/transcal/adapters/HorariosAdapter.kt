/*
 * Adapter for a RecyclerView that shows a list holding both Schedule entries and AdView instances,
 * with a fixed header row before it and a fixed footer row after it. Adapter position 0 is the
 * header and list.size + 1 is the footer, so adapter position p shows list[p - 1]. Each time a
 * schedule row is bound, its optional controls are first reset and then shown according to app
 * settings, sharing state, a time window, saved alarms and the selected index pos. Button taps
 * hand the Schedule to the matching constructor callback, and updateFilters changes pos and
 * rebinds every row.
 */
package br.com.garnovio.japassou.empresas.transcal.adapters

import android.annotation.SuppressLint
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
  var list: List<Any>,
  var filterListener: (nextItem: Schedule) -> Unit,
  var routeListener: (nextItem: Schedule) -> Unit,
  var shareListener: (nextItem: Schedule) -> Unit,
  var findListener: (nextItem: Schedule) -> Unit,
  var alarmListener: (nextItem: Schedule, state: String) -> Unit,
  var showRouteListener: (nextItem: Schedule) -> Unit
) : BaseHorariosAdapter() {

  // Header and footer rows have no data to bind, so their bind bodies are empty.
  inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind() = with(itemView) {

    }
  }

  inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind() = with(itemView) {


    }
  }

  inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(item: AdView, position: Int) = with(itemView) {
      // A View can have only one parent, so the AdView is detached from its previous container
      // before it is added here; otherwise addView throws IllegalStateException.
      if (horarioad_container.childCount > 0) horarioad_container.removeAllViews()
      if (item.parent != null) (item.parent as ViewGroup).removeView(item)
      horarioad_container.addView(item)
    }
  }

  inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    @SuppressLint("SetTextI18n")
    fun bind(item: Schedule, position: Int) = with(itemView) {

      // Holders are recycled, so every optional control is hidden first; otherwise a button shown
      // for an earlier row would stay visible on this one.
      horariorow_btn_share.hide()
      horariorow_btn_find.hide()
      horariorow_btn_filter.hide()
      horariorow_btn_route.hide()
      horariorow_btn_gps.hide()
      horariorow_days.hide()
      horariorow_error.hide()
      horariorow_terminals_container.hide()

      // The icon is reset first and switches to the second map icon only for the schedule whose id
      // equals app.internal.sharedID.
      horariorow_btn_find.setImageResource(R.drawable.ic_gps_map1)
      if (app.internal.sharedID == item.id)
        horariorow_btn_find.setImageResource(R.drawable.ic_gps_map2)

      // For sharedBy 1 to 3, a row already in shares gets both buttons, and other rows get share
      // only while nothing is being shared. For 4, only find is shown for rows in shares. Any
      // other value leaves both hidden.
      when (app.firebase.settings.sharedBy) {
        in intArrayOf(1, 2, 3) -> {
          if (item.id in app.internal.shares.keys) {
            horariorow_btn_share.showWithAnimation()
            horariorow_btn_find.showWithAnimation()
          } else if (app.internal.isSharing.not())
            horariorow_btn_share.showWithAnimation()
          else
            horariorow_btn_share.hideWithAnimation()
        }
        4 -> {
          if (item.id in app.internal.shares.keys)
            horariorow_btn_find.showWithAnimation()
        }
      }

      horariorow_hora.text = item.hour
      horariorow_linha.text = item.signpost
      horariorow_info.text = item.lineAbbr
      // pos is shown one-based, so pos 0 displays as "#1".
      horariorow_position.text = "#${item.pos + 1}"

      horariorow_apd.showIf(item.apd == "S")

      // colorize must return all three keys with these exact types, or the casts below throw.
      val map = colorize(item, horariorow_left_container, horariorow_quando, app.currentCompany.toolbarColorID.asColor())
      val colorForDivider = map["colorForDivider"] as Int
      val myMilli = map["myMilli"] as Long
      val itemMilli = map["itemMilli"] as Long

      if (item.addresses.isNotEmpty()) {
        horariorow_terminals_container.show()
        horariorow_terminals_container.setOnClickListener { showRouteListener.invoke(item) }
        // The first and last address give the endpoints; with one address, both labels show the
        // same name.
        horariorow_terminal1.text = item.addresses.first().name.trim()
        horariorow_terminal2.text = item.addresses.last().name.trim()
      }

      // This check runs after the sharedBy block, so it overrides any share button shown there
      // whenever itemMilli falls outside the window.
      val range = (myMilli - app.firebase.settings.timeLimitToShare.min())..(myMilli + 2.min())
      if (itemMilli !in range)
        horariorow_btn_share.hide()

      // The border view can be either a CardView or a LinearLayout. It is cleared first so a
      // recycled row loses an old highlight, and only the row whose index equals pos gets
      // colorForDivider.
      if (horariorow_border is CardView) {
        (horariorow_border as? CardView)?.setCardBackgroundColor(null)
        if (pos == position) (horariorow_border as? CardView)?.setCardBackgroundColor(colorForDivider)
      } else if (horariorow_border is LinearLayout) {
        (horariorow_border as? LinearLayout)?.setBackgroundColor(0)
        if (pos == position) (horariorow_border as? LinearLayout)?.setBackgroundColor(colorForDivider)
      }

      // contentDescription also stores the alarm state: "o" means no alarm and "*" means alarm
      // set.
      horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
      horariorow_btn_notification.contentDescription = "o"

      if (app.user.alarms.containsKey(item.id)) {
        horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
        horariorow_btn_notification.contentDescription = "*"
        // Reusing the saved alarmID lets the listener refer to the alarm that already exists.
        item.alarmID = app.user.alarms[item.id]!!.alarmID
      }

      // A tap flips the icon and the flag, and a newly set alarm gets a random id from
      // 7483640..8483640. The listener receives the state after the flip.
      horariorow_btn_notification.setOnClickListener { v ->
        when {
          v.contentDescription == "o" -> {
            horariorow_btn_notification.setImageResource(R.drawable.ic_notifications_grey_24dp)
            v.contentDescription = "*"
            item.alarmID = (7483640..8483640).random()
          }
          v.contentDescription == "*" -> {
            horariorow_btn_notification.setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            v.contentDescription = "o"
          }
        }
        // position here is the list index captured at bind time.
        item.position = position
        alarmListener.invoke(item, v.contentDescription.toString())
      }

      horariorow_btn_share.setOnClickListener { v -> item.position = position; shareListener.invoke(item) }
      horariorow_btn_find.setOnClickListener { v -> item.position = position; findListener.invoke(item) }
      horariorow_btn_route.setOnClickListener { v -> routeListener.invoke(item) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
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

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is HeaderViewHolder -> holder.bind()
      is FooterViewHolder -> holder.bind()
      is ItemViewHolder -> holder.bind(list[position - 1] as Schedule, position - 1)
      is AdViewHolder -> holder.bind(list[position - 1] as AdView, position - 1)
    }
  }

  override fun getItemViewType(position: Int) = when {
    // Header and footer are checked first because list[position - 1] would be out of range at 0
    // and at list.size + 1.
    isPositionHeader(position) -> TYPE_HEADER
    isPositionFooter(position) -> TYPE_FOOTER
    list[position - 1] is AdView -> TYPE_AD
    else -> TYPE_ITEM
  }

  private fun getBasicItemCount() = list.size

  // An empty list still yields 2 rows, the header and the footer.
  override fun getItemCount() = getBasicItemCount() + 1 /*header*/ + 1 /*footer*/

  private fun isPositionHeader(position: Int) = position == 0

  private fun isPositionFooter(position: Int) = position == list.size + 1

  fun updateFilters(position: Int) {
    // position is a list index, as in the comparison inside bind. A full notify rebinds every row
    // so the previous highlight is cleared.
    pos = position
    notifyDataSetChanged()
  }
}
