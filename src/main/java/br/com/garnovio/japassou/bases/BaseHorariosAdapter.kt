/*
 * A base RecyclerView adapter for schedule lists. It reports zero items, inflates the header
 * layout for every view type and binds nothing. Its real work is in colorize, which places a
 * Schedule's hour on today's date and compares it with the current time. It then paints a row
 * layout and a status text red, orange, green or the default. It returns the divider color it
 * chose and the timing values it computed.
 */
package br.com.garnovio.japassou.bases

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.util.Consts

import java.text.SimpleDateFormat
import java.util.Calendar

open class BaseHorariosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are view type codes, but this class does not override getItemViewType to use them.
     */
    val TYPE_HEADER = 0
    val TYPE_ITEM = 1
    val TYPE_FOOTER = 2
    val TYPE_AD = 3
    val TYPE_DIVIDER = 4
    /**
     * These values are not read anywhere in this class.
     */
    var groupped = false
    var filtered = false
    var pos = -1
    var app: JPApplication = App()

    override fun getItemCount(): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.horario_header)
        return HeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {

        }
    }

    /**
     * The layout and view are first reset to the given color, empty text and black, so a recycled
     * row never keeps an earlier status.
     */
    fun colorize(item: Schedule, layout: RelativeLayout, view: TextView, color: Int): MutableMap<String, Any> {
        val myMilli = System.currentTimeMillis()
        var colorForDivider = color
        layout.setBackgroundColor(colorForDivider)
        view.text = ""
        view.setTextColor(R.color.black.asColor())
        var itemMilli: Long = 0
        var itemMinutes: Long = 0
        // The time is only checked when item.day matches the app's day value, contains a slash or
        // contains today's weekday abbreviation. Days.weekAbbrev is indexed by
        // Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
        if (!App().day.contains(item.day) && !item.day.contains("/") && !item.day.contains(Days.weekAbbrev[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)])) {
            // not scheduled for today: keep the default colors
        } else {
            // item.hour must be hours:minutes for the string to fit the pattern. For example,
            // month 3, day 2 and hour 14:30 give "<year>-3-2 14:30:00.000", and the unpadded month
            // and day still parse.
            val gotHr = Calendar.getInstance().get(Calendar.YEAR).toString() + "-" + (Calendar.getInstance().get(Calendar.MONTH) + 1).toString() + "-" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString() + " " + item.hour + ":00.000"
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR)
            val date = format.parse(gotHr)
            itemMilli = date.time
            // Each window below is built from this 900000 ms span.
            val twentyMinutes = 60000 * 15 // 15 minutes in milliseconds
            // This is whole minutes until departure, truncated. For example, an item at 14:30 seen
            // at 14:21:40 is 500000 ms away, which gives 8.
            itemMinutes = (itemMilli - myMilli) / (1000 * 60)
            if (myMilli - twentyMinutes <= itemMilli && myMilli >= itemMilli) {
//                        saiu ate 15 minutos antes
                layout.setBackgroundColor(R.color.red_900.asColor())
                colorForDivider = R.color.red_900.asColor()
                view.text = "JÁ SAIU DO TERMINAL"
                view.setTextColor(R.color.red_900.asColor())
            } else if (myMilli <= itemMilli && myMilli + twentyMinutes >= itemMilli) {
//                        sai daqui a pouco
                layout.setBackgroundColor(R.color.orange_700.asColor())
                // Orange covers departures from now up to 900000 ms ahead, both ends inclusive.
                colorForDivider = R.color.orange_700.asColor()
                view.text = ("SAI EM <strong>~" + itemMinutes + "min</strong>").asHtml()
                view.setTextColor(R.color.orange_700.asColor())
            } else if (myMilli + twentyMinutes + 1000 <= itemMilli && myMilli + (twentyMinutes * 4) >= itemMilli) {
//                        sai daqui a pouco
                layout.setBackgroundColor(R.color.green_900.asColor())
                // Green covers departures from 901000 to 3600000 ms ahead. Departures 900001 to
                // 900999 ms ahead match no window and fall to the default colors.
                colorForDivider = R.color.green_900.asColor()
                view.text = ("SAI EM <strong>~" + itemMinutes + "min</strong>").asHtml()
                view.setTextColor(R.color.green_900.asColor())
            }  else {
                layout.setBackgroundColor(colorForDivider)
                view.text = ""
                view.setTextColor(R.color.black.asColor())
            }
        }

        // colorForDivider stays the caller's color unless a window matched. itemMilli and
        // itemMinutes stay 0 when the item is not scheduled for today.
        return mutableMapOf("colorForDivider" to colorForDivider, "myMilli" to myMilli, "itemMilli" to itemMilli, "itemMinutes" to itemMinutes)
    }
}
