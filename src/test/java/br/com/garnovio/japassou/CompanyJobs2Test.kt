/*
 * Each test opens a company from the main screen through Jobs2.lookUp or Jobs2.openCompany, picks
 * its panels in order, then clicks day and direction chips on the times screen and compares the
 * HH:mm hours of its list with the sequence that Jobs2.every builds. Chips stay chosen between
 * calls to shown within one test, so the order of the assertions matters: a later call that clicks
 * only a direction keeps the day picked earlier.
 */
package br.com.garnovio.japassou

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Timetable look-ups: each company opened from the main
 * screen's list, its steps picked as a user does, the departures of its times screen checked
 * against the stand-in server's data (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class CompanyJobs2Test {

    /** Clicks [chips] on the times screen and returns the hours its list then shows. */
    private fun shown(times: Activity, prefix: String, vararg chips: String): List<String> {
        chips.forEach { Jobs2.clickText(times.window.decorView, it) }
        // The list id is looked up by name from the company prefix, so one helper serves every
        // company's own layout, for example "teu_times_horario_list".
        return Jobs2.hours(times.findViewById<RecyclerView>(times.resources.getIdentifier("${prefix}_times_horario_list", "id", times.packageName)))
    }

    @Test
    fun teuByCity() {
        val times = Jobs2.lookUp("TEU", "teu", "tipo" to "POR CIDADE", "cidade" to "CANOAS", "linha" to "GUAJUVIRAS - CENTRO")
        // every("00:05", "23:59", 15) runs from minute 5 to 1439 in steps of 15, giving 96 hours
        // from 00:05 to 23:50.
        assertEquals(Jobs2.every("00:05", "23:59", 15), shown(times, "teu", "ÚTEIS", "bairro-centro"))
        // Only the direction changes here, and ÚTEIS stays chosen from the line above.
        assertEquals(Jobs2.every("00:20", "23:59", 15), shown(times, "teu", "centro-bairro"))
    }

    @Test
    fun transbus() {
        val times = Jobs2.lookUp("TRANSBUS", "transbus", "linha" to "ESTAÇÃO CANOAS - GUAJUVIRAS")
        assertEquals(Jobs2.every("00:00", "23:59", 15), shown(times, "transbus", "ÚTEIS"))
        // Only the day changes, so the direction in effect for the weekday list also applies to
        // DOMINGOS.
        assertEquals(Jobs2.every("00:00", "23:59", 35), shown(times, "transbus", "DOMINGOS"))
    }

    /** The first of the next seven days (those the server offers) that is a weekday, as yyyy-MM-dd. */
    private fun nextWeekday(): String {
        val day = Calendar.getInstance()
        // Starting from today, a Saturday moves forward two days and a Sunday one day, so the
        // result is always a Monday to Friday within three days.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            day.add(Calendar.DAY_OF_MONTH, 1)
        // Locale.US keeps the digits and separators of the date the same whatever the default
        // locale is.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)
    }

    /** Opens TRANSCAL, which chooses POR SERVIÇO and today by itself (no tap) and offers the trajetos. */
    private fun transcal(): Activity {
        val screen = Jobs2.openCompany("TRANSCAL")
        val trajetos = Jobs2.panel(screen, "transcal_panel_trajeto")
        // The trajeto panel fills in without any tap, so picking must wait until that panel is
        // open and its list has rows.
        AppHost.waitFor("the trajetos") { trajetos.isOpened && (trajetos.findViewById<RecyclerView>(R.id.panel_list).adapter?.itemCount ?: 0) > 0 }
        assertEquals("POR SERVIÇO", Jobs2.panel(screen, "transcal_panel_tipo").title)
        // The dia panel title begins with the date, and substringBefore keeps only the part before
        // the first space.
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date()), Jobs2.panel(screen, "transcal_panel_dia").title.substringBefore(' '))
        return screen
    }

    @Test
    fun transcalByService() {  // Type 1, today
        val screen = transcal()
        Jobs2.pickSteps(screen, "transcal", "trajeto" to "1", "servico" to "COMUM", "linha" to "TC01")
        // The step follows today's weekday, because transcal() leaves today chosen; on a weekday
        // every("05:30", "22:30", 20) gives 52 hours ending at 22:30.
        val step = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) { Calendar.SATURDAY -> 35; Calendar.SUNDAY -> 50; else -> 20 }
        val times = Jobs2.times(screen)
        assertEquals(Jobs2.every("05:30", "22:30", step), shown(times, "transcal", "BAIRRO-CENTRO"))
        assertEquals(Jobs2.every("05:45", "22:30", step), shown(times, "transcal", "CENTRO-BAIRRO"))
    }

    @Test
    fun transcalByStreet() {  // Type 2: the type's title starts over
        val screen = transcal()
        // The tipo panel was left on POR SERVIÇO, so its title is clicked before POR RUA can be
        // picked.
        Jobs2.panel(screen, "transcal_panel_tipo").performTitleClick()
        Jobs2.pickSteps(screen, "transcal", "tipo" to "POR RUA", "dia" to nextWeekday(), "rua" to "20", "linha" to "TC12")
        assertEquals(Jobs2.every("05:30", "22:30", 30), shown(Jobs2.times(screen), "transcal", "BAIRRO-CENTRO"))
    }

    @Test
    fun viamao() {
        val times = Jobs2.lookUp("VIAMÃO", "viamao", "servico" to "METROPOLITANO", "linha" to "VIAMÃO - PORTO ALEGRE VIA BENTO GONÇALVES")
        assertEquals(Jobs2.every("05:30", "22:30", 15), shown(times, "viamao", "ÚTEIS", "BAIRRO-CENTRO"))
        assertEquals(Jobs2.every("05:45", "22:30", 15), shown(times, "viamao", "CENTRO-BAIRRO"))
        // CENTRO-BAIRRO stays chosen from the line above, so the Saturday list also starts at
        // 05:45.
        assertEquals(Jobs2.every("05:45", "22:30", 25), shown(times, "viamao", "SÁBADOS"))
    }

    @Test
    fun vicasa() {
        val times = Jobs2.lookUp("VICASA", "vicasa", "origem" to "CANOAS", "destino" to "PORTO ALEGRE", "servico" to "COMUM", "linha" to "C2")
        assertEquals(Jobs2.every("05:20", "23:00", 30), shown(times, "vicasa", "ÚTEIS", "IDA"))
        assertEquals(Jobs2.every("05:35", "23:00", 30), shown(times, "vicasa", "VOLTA"))
    }

    @Test
    fun vimsa() {
        val times = Jobs2.lookUp("VIMSA", "vimsa", "linha" to "MONTENEGRO - CENTRO")
        assertEquals(Jobs2.every("00:00", "23:59", 30), shown(times, "vimsa", "ÚTEIS"))
        assertEquals(Jobs2.every("00:00", "23:59", 45), shown(times, "vimsa", "SÁBADOS"))
        // SÁBADOS stays chosen, so the 45-minute step still holds and only the first hour moves to
        // 00:10.
        assertEquals(Jobs2.every("00:10", "23:59", 45), shown(times, "vimsa", "centro-bairro"))
    }

    @Test
    fun visate() {  // Opens listing the lines by code, with no tap
        val times = Jobs2.lookUp("VISATE", "visate", "linha" to "CENTRO - DESVIO RIZZO")
        assertEquals(Jobs2.every("05:15", "23:00", 20), shown(times, "visate", "ÚTEIS"))
        assertEquals(Jobs2.every("05:15", "23:00", 45), shown(times, "visate", "DOMINGOS"))
    }

    @Test
    fun guaiba() {
        // The five panels are picked in the order given, one pick per panel.
        val times = Jobs2.lookUp("GUAÍBA", "guaiba", "tipo" to "ÔNIBUS", "origem" to "GUAÍBA", "destino" to "PORTO ALEGRE",
                "servico" to "SEMIDIRETO", "linha" to "GUAÍBA - PORTO ALEGRE SEMIDIRETO")
        assertEquals(Jobs2.every("05:40", "22:40", 40), shown(times, "guaiba", "ÚTEIS", "BAIRRO-CENTRO"))
        assertEquals(Jobs2.every("05:55", "22:40", 40), shown(times, "guaiba", "CENTRO-BAIRRO"))
    }
}
