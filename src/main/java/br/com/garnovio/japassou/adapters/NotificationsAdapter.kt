/*
 * Shows a list of AlarmBase entries in a RecyclerView, with one fixed header row before them and
 * one footer row after them. getItemViewType assigns each adapter position a row type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it, shifting item
 * positions by one to skip the header. Item rows show the entry's company, line, time, date and
 * seven day markers. Tapping delete passes the entry to listener; tapping a day marker toggles
 * that day in the entry's days string and passes the entry to daysListener.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.charTo
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.pad
import br.com.garnovio.japassou.models.AlarmBase

import kotlinx.android.synthetic.main.notification_row.view.*

import java.util.Calendar

class NotificationsAdapter(private var list : List<AlarmBase>, var listener : (AlarmBase) -> Unit, var daysListener : (AlarmBase) -> Unit ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  var app: JPApplication = App()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

    // viewType comes from getItemViewType, so any value other than the three constants throws.
    return when (viewType) {
      TYPE_HEADER -> {
        val v = parent.inflate(R.layout.notification_header)
        HeaderViewHolder(v)
      }
      TYPE_ITEM -> {
        val v = parent.inflate(R.layout.notification_row)
        ItemViewHolder(v)
      }
      TYPE_FOOTER ->{
        val v = parent.inflate(R.layout.notification_footer)
        FooterViewHolder(v)
      }
      else -> throw RuntimeException("There is no type that matches the type " + viewType + " make sure your using types correctly")
    }
  }

  /**
   * Adapter position p holds list[p - 1] because the header takes position 0; for example,
   * position 1 binds list[0].
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when(holder) {
      is HeaderViewHolder -> holder.bind()
      is ItemViewHolder -> holder.bind(list[position -1], position -1)
      is FooterViewHolder -> holder.bind()
    }
  }

  /**
   * The header test runs first; with an empty list there are two positions, 0 as header and 1 as
   * footer, and no item rows.
   */
  override fun getItemViewType(position: Int): Int {
    return when {
      isPositionHeader(position) -> TYPE_HEADER
      isPositionFooter(position) -> TYPE_FOOTER
      else -> TYPE_ITEM
    }
  }

  private fun getBasicItemCount(): Int {
    return list.size
  }

  /**
   * One extra position for the header and one for the footer.
   */
  override fun getItemCount(): Int {
    return getBasicItemCount() + 1 + 1
  }

  private fun isPositionFooter(position: Int): Boolean {
    // The footer sits just past the last item; with 3 entries, positions 0 to 4 exist and the
    // footer is 4.
    return position == list.size + 1
  }

  private fun isPositionHeader(position: Int): Boolean {
    return position == 0
  }

  //VIEW HOLDER FOR ITEM
  inner class ItemViewHolder(view : View) : RecyclerView.ViewHolder(view) {
    fun bind(item: AlarmBase, position: Int) = with(itemView) {

      notificationrow_company.text = item.company

      notificationrow_line.text = item.line

      val today = Calendar.getInstance()
      // item.hour is read as epoch milliseconds and split into fields in the device's default time
      // zone.
      today.timeInMillis = item.hour
      var year = today.get(Calendar.YEAR)
      // Calendar.MONTH counts from 0, so 1 is added to show January as month 1.
      var month = today.get(Calendar.MONTH) + 1
      val day = today.get(Calendar.DAY_OF_MONTH)
      val hour = today.get(Calendar.HOUR_OF_DAY)
      val minutes = today.get(Calendar.MINUTE)

      notificationrow_hour.text = hour.pad("<00") + ":" +  minutes.pad("<00")
      notificationrow_date.text = day.pad("<00") + "/" + month.pad("<00") + "/" + year

      // Indices 0 to 6 of days map in order to the seven day views. '1' gets colorPrimaryDark and
      // any other char gets grey_400. days must be non-null and at least seven chars long, or
      // these lines throw.
      notificationrow_days_dom.setTextColor(if (item.days!![0] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_seg.setTextColor(if (item.days!![1] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_ter.setTextColor(if (item.days!![2] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_qua.setTextColor(if (item.days!![3] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_qui.setTextColor(if (item.days!![4] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_sex.setTextColor(if (item.days!![5] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())
      notificationrow_days_sab.setTextColor(if (item.days!![6] == '1') R.color.colorPrimaryDark.asColor() else R.color.grey_400.asColor())

      // The adapter does not drop the entry from list itself; removal is left to listener.
      notificationrow_del.setOnClickListener{ listener(item) }

      notificationrow_days_dom.setOnClickListener {
        // The entry is changed in place before daysListener runs. The text colors are not updated
        // here; they change only when this row is bound again.
        item.days = item.days!!.charTo(0, if (item.days!![0] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_seg.setOnClickListener {
        item.days = item.days!!.charTo(1, if (item.days!![1] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_ter.setOnClickListener {
        item.days = item.days!!.charTo(2, if (item.days!![2] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_qua.setOnClickListener {
        item.days = item.days!!.charTo(3, if (item.days!![3] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_qui.setOnClickListener {
        item.days = item.days!!.charTo(4, if (item.days!![4] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_sex.setOnClickListener {
        item.days = item.days!!.charTo(5, if (item.days!![5] == '1') '0' else '1')
        daysListener(item)
      }
      notificationrow_days_sab.setOnClickListener {
        item.days = item.days!!.charTo(6, if (item.days!![6] == '1') '0' else '1')
        daysListener(item)
      }
    }
  }

  //VIEW HOLDER FOR HEADER
  inner class HeaderViewHolder(view : View) : RecyclerView.ViewHolder(view) {

    /**
     * The header layout needs no data, so binding does nothing; the footer below works the same
     * way.
     */
    fun bind() = with(itemView) {

    }
  }

  //VIEW HOLDER FOR FOOTER
  inner class FooterViewHolder(view : View) : RecyclerView.ViewHolder(view) {

    fun bind() = with(itemView) {

    }
  }

  companion object {
    /**
     * These values link getItemViewType to the layout choice in onCreateViewHolder.
     */
    private const val TYPE_HEADER = 0
    private const val TYPE_ITEM = 1
    private const val TYPE_FOOTER = 2
  }

}
