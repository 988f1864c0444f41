package br.com.garnovio.japassou

import android.app.Activity
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.views.FilterPanelView
import com.adroitandroid.chipcloud.ChipCloud
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * The times screen itself, on VIMSA's and VIAMÃO's times screens reached
 * from the main screen: direction and day chips, the next departure (searchForNearHour), banners
 * among the rows, empty results.
 */
@RunWith(RobolectricTestRunner::class)
class CompanyJobs2TimesTest {

    private fun minutesNow() = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    @Test
    fun timesScreen() {  // On VIMSA's line VM01
        val company = Jobs2.openCompany("VIMSA")
        Jobs2.pick(company.findViewById<FilterPanelView>(R.id.vimsa_panel_linha), "MONTENEGRO - CENTRO")
        val times = Jobs2.times(company)
        Jobs2.clickText(times.window.decorView, "ÚTEIS")
        val list = times.findViewById<RecyclerView>(R.id.vimsa_times_horario_list)
        val hours = Jobs2.every("00:00", "23:59", 30)
        assertEquals("48 Horários", times.findViewById<TextView>(R.id.vimsa_times_horario_title).text.toString())
        // a banner after each 15 departures (3), plus the header and footer rows
        assertEquals(48 + 3 + 2, list.adapter!!.itemCount)
    }

    @Test
    fun timesScreenRules() {  // Chips, empty results and searchForNearHour on VIAMÃO's weekday-only line V30
        val company = Jobs2.openCompany("VIAMÃO")
        Jobs2.pick(company.findViewById<FilterPanelView>(R.id.viamao_panel_servico), "METROPOLITANO")
        Jobs2.pick(company.findViewById<FilterPanelView>(R.id.viamao_panel_linha), "VIAMÃO - PORTO ALEGRE VIA RS-040")
        val times = Jobs2.times(company) as ScheduleBaseActivity
        val list = times.findViewById<RecyclerView>(R.id.viamao_times_horario_list)
        val title = times.findViewById<TextView>(R.id.viamao_times_horario_title)
        val days = times.findViewById<ChipCloud>(R.id.viamao_times_dias_chip)
        Jobs2.clickText(days, "ÚTEIS")
        Jobs2.clickText(times.window.decorView, "BAIRRO-CENTRO")
        val weekdays = Jobs2.every("06:00", "19:00", 60)
        assertEquals(weekdays, Jobs2.hours(list))
        // tapping the chosen chip again keeps it chosen and the same list
        Jobs2.clickText(days, "ÚTEIS")
        assertTrue(days.getChildAt(0).isSelected)
        assertEquals(weekdays, Jobs2.hours(list))
        // no departures on Saturdays: an empty list, counted as such; the weekdays bring them back
        Jobs2.clickText(days, "SÁBADOS")
        assertEquals("0 Horários", title.text.toString())
        assertEquals(listOf<String>(), Jobs2.hours(list))
        Jobs2.clickText(days, "ÚTEIS")
        assertEquals("${weekdays.size} Horários", title.text.toString())
        Jobs2.clickText(times.window.decorView, "CENTRO-BAIRRO")
        assertEquals(Jobs2.every("07:00", "20:00", 60), Jobs2.hours(list))

        // searchForNearHour: the index of the first departure not yet gone, banners counted, 0 when all are gone
        fun at(vararg hours: String) = hours.map { Schedule().apply { hour = it } }
        val later = minutesNow().let { "%02d:%02dh".format(minOf(it + 5, 23 * 60 + 59) / 60, minOf(it + 5, 23 * 60 + 59) % 60) }
        times.filtered = (at("00:00") + listOf(AdView(times)) + at("00:00", later, "23:59")).toMutableList()
        assertEquals(3, times.searchForNearHour())
        times.filtered = at("00:00", "00:00").toMutableList()
        assertEquals(0, times.searchForNearHour())
    }
}
