package br.com.garnovio.japassou

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.views.FilterPanelView
import br.com.garnovio.japassou.views.RecyclerScheduleView
import com.adroitandroid.chipcloud.ChipCloud
import kotlinx.android.synthetic.main.activity_main3.*

/**
 * Helpers of the company-job tests (helper jobs-co1): the way to the main screen's company list as
 * the start command takes it, and a user's clicks on the FilterPanelView lists, the chips and the
 * departures of a times screen.
 */
object CompanyJobs1Support {

    /** Starts the stand-in server and the launcher, goes through the intro and picks "passenger". */
    fun main(): MainActivity3 {
        AppHost.serve()
        return AppHost.mainScreen()
    }

    /** Clicks the company's row on the main screen and starts the screen it asks for. */
    fun open(main: MainActivity3, company: String): Activity {
        val row = AppHost.row(main.main_companies_list) { v -> AppHost.texts(v).any { it.equals(company, true) } }
        (row!!.findViewById<View>(R.id.companyrow_back) ?: row!!).performClick()
        return AppHost.follow(main)
    }

    fun <T : View> all(view: View, cls: Class<T>): List<T> = when {
        cls.isInstance(view) -> listOf(cls.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), cls) }
        else -> emptyList()
    }

    /** The items a user sees in the lists of the opened FilterPanelViews. */
    fun items(activity: Activity): List<View> {
        AppHost.lay(activity.window.decorView)
        return all(activity.window.decorView, FilterPanelView::class.java).filter { it.isShown }
                .map { it.findViewById<RecyclerView>(R.id.panel_list) }.filter { it.isShown }
                .flatMap { list -> AppHost.lay(list, 20000); (0 until list.childCount).map { list.getChildAt(it) } }
    }

    /** Waits for an item showing [text] in a FilterPanelView's list and clicks it. */
    fun pick(activity: Activity, text: String) {
        var row: View? = null
        try {
            AppHost.waitFor("an item '$text' on ${activity.javaClass.simpleName}") {
                row = items(activity).firstOrNull { v -> AppHost.texts(v).any { it.equals(text, true) } }
                row != null
            }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; offered ${offered(activity)}; screen ${AppHost.texts(activity)}")
        }
        (row!!.findViewById<View>(R.id.filteritem_container) ?: row!!).performClick()
    }

    /** The texts of the items offered in the FilterPanelViews' lists. */
    fun offered(activity: Activity): List<String> = items(activity).map { AppHost.texts(it).joinToString(" ") }

    /** Clicks chip [index] of the chip row [id]. */
    fun chipAt(activity: Activity, id: Int, index: Int) {
        activity.findViewById<ChipCloud>(id).getChildAt(index).performClick()
        AppHost.idle(100)
    }

    /** Clicks the chip showing [text]. */
    fun chip(activity: Activity, text: String) {
        AppHost.lay(activity.window.decorView)
        val chip = all(activity.window.decorView, ChipCloud::class.java).flatMap { all(it, TextView::class.java) }
                .first { it.text.toString().equals(text, true) }
        chip.performClick()
        AppHost.idle(100)
    }

    /** The hours of the departures the times screen lists, in order. */
    fun departures(activity: Activity): List<String> {
        AppHost.idle(300)
        AppHost.lay(activity.window.decorView)
        return all(activity.window.decorView, RecyclerScheduleView::class.java).filter { it.isShown }.flatMap { list ->
            AppHost.lay(list, 200000)
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.horariorow_hora)?.text?.toString() }
        }
    }

    /** Hours from [from] to [to] every [minutes], as the stand-in server expands a line's "_every". */
    fun every(from: String, to: String, minutes: Int): List<String> {
        fun min(t: String) = t.substring(0, 2).toInt() * 60 + t.substring(3).toInt()
        return (min(from)..min(to) step minutes).map { "%02d:%02d".format(it / 60, it % 60) }
    }

    /** Picks [day] on the opened panel's calendar, as a tap on that day does. */
    fun pickDate(activity: Activity, day: java.util.Calendar) {
        var calendar: android.widget.CalendarView? = null
        AppHost.waitFor("a calendar on ${activity.javaClass.simpleName}") {
            AppHost.lay(activity.window.decorView)
            calendar = all(activity.window.decorView, android.widget.CalendarView::class.java).firstOrNull { it.isShown }
            calendar != null
        }
        val view = calendar!!
        view.date = day.timeInMillis
        val delegate = field(view, "mDelegate")!!
        val listener = field(delegate, "mOnDateChangeListener") as android.widget.CalendarView.OnDateChangeListener
        listener.onSelectedDayChange(view, day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
    }

    private fun field(obj: Any, name: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        return null
    }

    /** The next [weekday] (java.util.Calendar.SUNDAY...) after today. */
    fun next(weekday: Int): java.util.Calendar = java.util.Calendar.getInstance().apply {
        do add(java.util.Calendar.DAY_OF_MONTH, 1) while (get(java.util.Calendar.DAY_OF_WEEK) != weekday)
    }

    /** Clicks [letter] on the letter bar of the opened FilterPanelView. */
    fun letter(activity: Activity, letter: String) {
        var item: View? = null
        AppHost.waitFor("a letter '$letter'") {
            AppHost.lay(activity.window.decorView)
            item = all(activity.window.decorView, FilterPanelView::class.java).filter { it.isShown }
                    .map { it.findViewById<RecyclerView>(R.id.panel_letters) }.filter { it.isShown }
                    .flatMap { bar ->
                        bar.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
                        bar.layout(0, 0, 20000, 200)
                        (0 until bar.childCount).map { bar.getChildAt(it) }
                    }.firstOrNull { v -> AppHost.texts(v).any { it.equals(letter, true) } }
            item != null
        }
        item!!.performClick()
    }

    /** The texts of the view [id] in each row of the times screen's list. */
    fun rowTexts(activity: Activity, id: Int): List<String> {
        AppHost.idle(300)
        AppHost.lay(activity.window.decorView)
        return all(activity.window.decorView, RecyclerScheduleView::class.java).filter { it.isShown }.flatMap { list ->
            AppHost.lay(list, 200000)
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
        }
    }
}
