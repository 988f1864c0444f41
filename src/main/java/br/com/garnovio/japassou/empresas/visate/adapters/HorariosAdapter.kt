/*
 * Shows a list of schedules mixed with ad views between a fixed header and footer row, and
 * connects each schedule row's buttons to callbacks supplied by the caller. Adapter position 0 is
 * the header, positions 1 to list.size map to list[position - 1], and list.size + 1 is the footer.
 * getItemViewType chooses the row type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row. The inherited pos field is set by updateFilters, and the row
 * whose list index equals pos gets a highlight colour. Row state is rebuilt on every bind, because
 * views are recycled.
 */
package br.com.garnovio.japassou.empresas.visate.adapters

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

class HorariosAdapter(var list: MutableList<Any>,
                      var filterListener: (Schedule) -> Unit,
                      var routeListener: (Schedule) -> Unit,
                      var shareListener: (Schedule) -> Unit,
                      var findListener: (Schedule) -> Unit,
                      var alarmListener: (Schedule, action: String) -> Unit,
                      var gpsListener: (Schedule) -> Unit,
                      var showRouteListener: (Schedule) -> Unit
) : BaseHorariosAdapter()
{
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		return try
		{
			// Any view type other than the four constants ends in a RuntimeException.
			when (viewType)
			{
				TYPE_ITEM ->
				{
					val v = parent.inflate(R.layout.horario_row2)
					ItemViewHolder(v)
				}
				TYPE_HEADER ->
				{
					val v = parent.inflate(R.layout.horario_header)
					HeaderViewHolder(v)
				}
				TYPE_AD ->
				{
					val v = parent.inflate(R.layout.horario_ad)
					AdViewHolder(v)
				}
				TYPE_FOOTER ->
				{
					val v = parent.inflate(R.layout.horario_footer)
					FooterViewHolder(v)
				}
				else -> throw RuntimeException(
					"There is no type that matches the type " + viewType + " make sure your using types correctly"
				)
			}
		} catch (ex: Throwable)
		{
			throw ex
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		if (holder is HeaderViewHolder)
		{
			holder.bind()
		}
		else if (holder is FooterViewHolder)
		{
			holder.bind()
		}
		else if (holder is ItemViewHolder)
		{
			// Holders receive the list index, not the adapter position, so every later position
			// comparison works on list indices.
			val item = list[position - 1] as Schedule
			holder.bind(item, position - 1)
		}
		else if (holder is AdViewHolder)
		{
			val item = list[position - 1] as AdView
			holder.bind(item, position - 1)
		}
	}

	override fun getItemViewType(position: Int): Int
	{
		return if (isPositionHeader(position))
			TYPE_HEADER
		else if (isPositionFooter(position))
			TYPE_FOOTER
		else if(list[position - 1] is AdView)
			TYPE_AD
		else
			TYPE_ITEM
	}

	private fun getBasicItemCount(): Int
	{
		return list.size
	}

	override fun getItemCount(): Int
	{
		// Adds one row for the header and one for the footer. For example, a list of 3 gives 5
		// rows: header at 0, list[0..2] at 1–3, and the footer at 4.
		return getBasicItemCount() + 1 + 1
	}

	private fun isPositionFooter(position: Int): Boolean
	{
		// This is list.size + 1, the last adapter position, so it stays in step with getItemCount.
		return position == list.size + 1
	}

	private fun isPositionHeader(position: Int): Boolean
	{
		return position == 0
	}

//======================================= Classes de Views ========================================

	inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
	{
		fun bind(item: Schedule, position: Int)
		{
			// A recycled row can carry buttons, text and listeners from another schedule, so every
			// optional view is hidden first and shown again only when this item needs it.
			itemView.apply {
				findViewById<ImageView>(R.id.horariorow_btn_share).apply {
					hide()
				}
				findViewById<ImageView>(R.id.horariorow_btn_find).apply {
					hide()
				}
				findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
				findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
				findViewById<TextView>(R.id.horariorow_days).hide()
				findViewById<TextView>(R.id.horariorow_error).hide()
				findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

				// The icon is reset before the check so that a recycled row does not keep the
				// second icon.
				findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)
				if (app.internal.sharedID == item.id)
				{
					findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
				}

				//COMPARTILHAMENTO
				when (app.firebase.settings.sharedBy)
				{
					in arrayOf(1, 2, 3) -> {
						// For sharedBy 1–3, a schedule already in shares shows both share and
						// find. Otherwise share appears only while no sharing is active. For 4,
						// only find appears for shared items. Any other value leaves both hidden.
						if (app.internal.shares.keys.contains(item.id))
						{
							findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
							findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
						}
						else if (!app.internal.isSharing)
						{
							findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
						}
						else
						{
							findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
						}
					}
					4 -> {
						if (app.internal.shares.keys.contains(item.id))
							findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
					}
				}

				//TEXTOS PRINCIPAIS
				findViewById<TextView>(R.id.horariorow_hora).text = item.hour
				findViewById<TextView>(R.id.horariorow_linha).text = item.signpost
				// item.pos is zero-based, so the label is one-based. For example, pos 0 shows
				// "#1".
				findViewById<TextView>(R.id.horariorow_position).text = "#" + (item.pos + 1)
				findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

				//COR CORRENTE E ALARME
				val colorize = this@HorariosAdapter.colorize(
					item = item,
					layout = findViewById<RelativeLayout>(R.id.horariorow_left_container),
					view = findViewById<TextView>(R.id.horariorow_quando),
					color = app.currentCompany.toolbarColorID.asColor()
				)
				// colorize is called on the adapter and returns a map. These three keys must be
				// present with exactly these types, or the casts fail.
				val colorForDivider = colorize["colorForDivider"] as Int
				val myMilli = colorize["myMilli"] as Long
				val itemMilli = colorize["itemMilli"] as Long


				if(item.addresses.isNotEmpty())
				{
					findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
					findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).setOnClickListener {
						showRouteListener(item)
					}
					// The first and last addresses fill the two terminal labels, so a single
					// address shows the same name in both.
					findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).findViewById<TextView>(R.id.horariorow_terminal1).text = item.addresses.first().name.trim()
					findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).findViewById<TextView>(R.id.horariorow_terminal2).text = item.addresses.last().name.trim()
				}

				// This runs after the sharing block so it can override it. The share button stays
				// visible only when itemMilli lies between myMilli minus timeLimitToShare.min()
				// and myMilli plus 2.min(), inclusive at both ends.
				if (itemMilli !in (myMilli - app.firebase.settings.timeLimitToShare.min()..(myMilli + 2.min())))
				{
					findViewById<ImageView>(R.id.horariorow_btn_share).hide() // esconde o botão de compartilhar fora da janela de tempo permitida
				}
				findViewById<View>(R.id.horariorow_border).also {
					when (it)
					{
						is CardView ->
						{
							// The background is cleared first because the view may be recycled,
							// and only the row whose index equals pos gets colorForDivider.
							it.setCardBackgroundColor(null)
							if (this@HorariosAdapter.pos == position)
								it.setCardBackgroundColor(colorForDivider)
						}
						is LinearLayout ->
						{
							it.setBackgroundColor(Color.TRANSPARENT)
							if (this@HorariosAdapter.pos == position)
								it.setBackgroundColor(colorForDivider)
						}
					}
				}
				findViewById<ImageView>(R.id.horariorow_btn_notification).apply {
					// contentDescription doubles as the alarm state. "o" means no alarm and "*"
					// means an alarm is set. It starts as "o" and switches to "*" when user.alarms
					// has this schedule.
					setImageResource(R.drawable.ic_notification_outline_grey_24dp)
					contentDescription = "o"
					if (app.user.alarms.containsKey(item.id))
					{
						this.setImageResource(R.drawable.ic_notifications_grey_24dp)
						this.contentDescription = "*"
						// containsKey was checked just above, so the lookup returns a value for
						// this key, and the stored alarmID is copied onto the item.
						item.alarmID = app.user.alarms[item.id]!!.alarmID
					}
				}
				findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
					// A click flips the icon and the marker, and the new marker is passed on, so
					// alarmListener gets "*" when setting an alarm and "o" when removing one.
					if (it.contentDescription == "o")
					{
						findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
						it.contentDescription = "*"
						// A newly set alarm gets a random id in this range. Existing alarms keep
						// the id stored in user.alarms.
						item.alarmID = (7483640..8483640).random()
					}
					else if (it.contentDescription == "*")
					{
						findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
						it.contentDescription = "o"
					}
					// The list index is written onto the item before each callback, so the
					// listener can find which row acted.
					item.position = position
					alarmListener(item, it.contentDescription.toString())
				}
				//LISTENERS
				findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
					item.position = position
					shareListener(item)
				}
				findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
					item.position = position
					findListener(item)
				}
				findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {

					routeListener(item)
				}

				//PARA O ADAPTER INFORMAR AO USUÁRIO QUE OS GPS NESTE HORARIO ESTÃO DISPONIVEIS

				if(item.cars.isNotEmpty())
				{
					// The GPS pulse shows only when the schedule has cars. The click listener is
					// still attached when it stays hidden.
					findViewById<PulseView>(R.id.horariorow_btn_gps).show()
					findViewById<PulseView>(R.id.horariorow_btn_gps).startPulse()
				}
				findViewById<PulseView>(R.id.horariorow_btn_gps).setOnClickListener {
					item.position = position
					gpsListener(item)
				}
			}
		}
	}

	inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view)
	{
		fun bind(item: com.google.android.gms.ads.AdView, position: Int)
		{
			itemView.apply {
				// An AdView can have only one parent. Old children are removed from this
				// container, and the ad is detached from any other container, before addView,
				// which would otherwise throw.
				if (findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0)
				{
					findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
				}
				if (item.parent != null)
				{
					(item.parent as ViewGroup).removeView(item)
				}
				findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
			}
		}
	}

	inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
	{
		fun bind()
		{
			itemView.apply {
			}
		}
	}

	inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
	{
		fun bind()
		{
			itemView.apply {
			}
		}
	}

	fun updateFilters(position: Int)
	{
		// notifyDataSetChanged rebinds every row, so the old highlighted row is cleared and the
		// new one is coloured.
		pos = position
		notifyDataSetChanged()
	}
}
