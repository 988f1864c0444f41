package br.com.garnovio.japassou

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.views.FilterPanelView
import kotlinx.android.synthetic.main.activity_main3.*
import org.robolectric.Shadows.shadowOf

/**
 * Helpers of the CompanyJobs2 tests: reach a company screen the way a user does
 * (launcher, intro, "passenger", the company's row on the main screen) and act on the panels and
 * lists as a user would.
 */
object Jobs2 {

    /** Starts the server and the app from its launcher, and opens [company] from the main screen's list. */
    fun openCompany(company: String): Activity {
        AppHost.serve()
        val main = AppHost.mainScreen()
        // the row's card takes the click (CompaniesAdapter: companyrow_back)
        rowOf(main.main_companies_list, company).findViewById<View>(R.id.companyrow_back).performClick()
        val screen = AppHost.follow(main)
        AppHost.idle(200)
        AppHost.uncovered(screen.window.decorView)
        return screen
    }

    /** The row of [list] whose texts hold [text] (scrolling the list to it). */
    fun rowOf(list: RecyclerView, text: String): View =
            rowWhere(list) { t -> t.equals(text, true) } ?: rowWhere(list) { t -> t.contains(text, true) }
            ?: throw AssertionError("no row '$text' in ${rows(list)}")

    private fun rowWhere(list: RecyclerView, test: (String) -> Boolean): View? = AppHost.row(list) { AppHost.texts(it).any(test) }

    /** The texts of each row of [list], first rows first (up to [max] rows). */
    fun rows(list: RecyclerView, max: Int = 200): List<List<String>> {
        val out = linkedMapOf<Int, List<String>>()
        val count = minOf(list.adapter?.itemCount ?: 0, max)
        var position = 0
        while (position < count) {
            list.scrollToPosition(position)
            AppHost.lay(list)
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                val p = list.getChildAdapterPosition(child)
                if (p in 0 until count) out[p] = AppHost.texts(child)
            }
            position = (out.keys.maxOrNull() ?: position) + 1
        }
        return out.values.toList()
    }

    fun pick(panel: FilterPanelView, text: String) {
        val list = panel.findViewById<RecyclerView>(R.id.panel_list)
        AppHost.uncovered(panel)
        try {
            AppHost.waitFor("'$text' in the panel") { runCatching { rowOf(list, text) }.isSuccess }
        } catch (e: AssertionError) {
            throw AssertionError("no '$text' in ${rows(list)}; screen: ${AppHost.texts(panel.rootView)}")
        }
        AppHost.clickIn(rowOf(list, text))
    }

    /** Clicks the view under [root] whose text is [text] (a chip, a button...). */
    fun clickText(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString().equals(text, true) -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var v = find(root) ?: throw AssertionError("no '$text' in ${AppHost.texts(root)}")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHost.idle(100)
    }

    fun panel(a: Activity, id: String): FilterPanelView =
            a.findViewById(a.resources.getIdentifier(id, "id", a.packageName))

    /** Picks [steps] on the company [screen] (panel id suffix to row text). */
    fun pickSteps(screen: Activity, prefix: String, vararg steps: Pair<String, String>) =
            steps.forEach { (panel, text) -> pick(panel(screen, "${prefix}_panel_$panel"), text) }

    /** Opens [company], picks [steps] on its screen and returns its times screen. */
    fun lookUp(company: String, prefix: String, vararg steps: Pair<String, String>): Activity {
        val screen = openCompany(company)
        pickSteps(screen, prefix, *steps)
        return times(screen)
    }

    /** Gives the device's GPS position (the location permissions granted) through the location shadow. */
    fun locate(activity: Activity, lat: Double, lng: Double) {
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The times screen the company screen starts, once it is up. */
    fun times(company: Activity): Activity {
        val times = AppHost.follow(company)
        AppHost.idle(200)
        return times
    }

    /** The hours (HH:mm texts) shown in the rows of [list]. */
    fun hours(list: RecyclerView, max: Int = 200): List<String> =
            rows(list, max).mapNotNull { row -> row.firstOrNull { it.matches(Regex("\\d\\d:\\d\\d")) } }

    /** The departures "_every": [first, last, minutes] of the server's data, as HH:mm. */
    fun every(first: String, last: String, step: Int): List<String> {
        fun m(h: String) = h.substring(0, 2).toInt() * 60 + h.substring(3).toInt()
        return (m(first)..m(last) step step).map { "%02d:%02d".format(it / 60, it % 60) }
    }
}
