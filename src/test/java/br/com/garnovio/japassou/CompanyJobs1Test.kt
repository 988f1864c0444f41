package br.com.garnovio.japassou

import android.Manifest
import androidx.core.content.ContextCompat
import br.com.garnovio.japassou.CompanyJobs1Support.chip
import br.com.garnovio.japassou.CompanyJobs1Support.departures
import br.com.garnovio.japassou.CompanyJobs1Support.every
import br.com.garnovio.japassou.CompanyJobs1Support.main
import br.com.garnovio.japassou.CompanyJobs1Support.offered
import br.com.garnovio.japassou.CompanyJobs1Support.open
import br.com.garnovio.japassou.CompanyJobs1Support.pick
import br.com.garnovio.japassou.empresas.metroplan.MetroplanActivity
import br.com.garnovio.japassou.empresas.metroplan.MetroplanTimesActivity
import br.com.garnovio.japassou.empresas.sogil.SogilEmTransitoActivity
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.citral.mvp.data.CitralNetwork
import br.com.garnovio.japassou.empresas.citral.mvp.data.CitralRepository
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanNetwork
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanRepository
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.extensions.md5
import khronos.Dates
import khronos.with
import kotlinx.coroutines.runBlocking
import androidx.test.platform.app.InstrumentationRegistry
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Timetable look-ups: each company opened from the main screen's list, its
 * steps picked as a user picks them, and the departures of its times screen checked against the
 * stand-in server's data (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class CompanyJobs1Test {

    /** CMT's service and line lead to the line's times; CATSUL opens the same screen in its colours. */
    @Test
    fun metroplan() {
        val main = main()
        val screen = open(main, "CMT")
        assertTrue(screen is MetroplanActivity)
        pick(screen, "COM")
        pick(screen, "T1")
        val times = AppHost.follow(screen)
        assertTrue(times is MetroplanTimesActivity)
        chip(times, "ÚTEIS")
        chip(times, "BAIRRO-CENTRO")
        assertEquals(every("05:30", "22:30", 30), departures(times))
        assertTrue(AppHost.texts(times).contains("35 Horários"))
        chip(times, "DOMINGOS")
        chip(times, "CENTRO-BAIRRO")
        assertEquals(every("05:45", "22:30", 60), departures(times))
        times.finish()
        screen.finish()
        AppHost.idle(200)

        val catsul = open(main, "CATSUL")
        assertTrue(catsul is MetroplanActivity)
        assertEquals(ContextCompat.getColor(catsul, R.color.catsulColorPrimaryDark), catsul.window.statusBarColor)
        pick(catsul, "COM")
        AppHost.waitFor("CATSUL's lines") { offered(catsul).isNotEmpty() }
        assertEquals(listOf("ESTEIO - PORTO ALEGRE"), offered(catsul))
    }

    /** The *Repository classes keep each answer for the day: a hit skips the network, other keys and expired entries miss. */
    @Test
    fun repositoryCache() = runBlocking<Unit> {
        val calls = mutableListOf<String>()
        val metroplan = MetroplanRepository("CMT", object : MetroplanNetwork {
            override suspend fun fetchServices(companyID: String) = "[]".also { calls += "services" }
            override suspend fun fetchLines(companyID: String) = "[{\"value\":\"T1\"}]".also { calls += "lines" }
            override suspend fun fetchSchedules(companyID: String, lineID: String) = "[{\"lineID\":\"$lineID\"}]".also { calls += "schedules $lineID" }
            override suspend fun fetchRoutes(companyID: String, lineID: String) = "[]".also { calls += "routes" }
        })
        assertEquals("[{\"value\":\"T1\"}]", metroplan.fetchLines())
        assertEquals(CacheType.MISS, metroplan.cache)
        assertEquals("[{\"value\":\"T1\"}]", metroplan.fetchLines())
        assertEquals(CacheType.HIT, metroplan.cache)
        assertEquals(listOf("lines"), calls)
        // Each line has its own entry; an empty answer is not kept.
        metroplan.fetchSchedules("T1"); metroplan.fetchSchedules("T2"); metroplan.fetchSchedules("T1")
        metroplan.fetchServices(); metroplan.fetchServices()
        assertEquals(listOf("lines", "schedules T1", "schedules T2", "services", "services"), calls)
        // The entry lasts until the end of today; once past, the next fetch goes to the network.
        val key = "CMT_" + "lines".md5()
        assertEquals(Dates.today.with(hour = 23, minute = 59, second = 59).time / 1000, CacheManager.get(key)!!.expiresAt / 1000)
        CacheManager.add(key, "[]x", Dates.today.time - 1000)
        assertEquals(null, CacheManager.get(key))
        assertEquals("[{\"value\":\"T1\"}]", metroplan.fetchLines())
        assertEquals(CacheType.MISS, metroplan.cache)
        // Citral's schedules are kept per travel date; the company prefix keeps companies apart.
        val citral = CitralRepository("CITRAL", object : CitralNetwork {
            override suspend fun fetchSources() = "[{\"id\":\"POA\"}]".also { calls += "citral sources" }
            override suspend fun fetchDestinations(sourceID: String) = "[]"
            override suspend fun fetchSchedules(tID: String, sID: String, ssID: String, sourceID: String, destinationID: String, dateTrip: String) =
                    "[{\"hour\":\"06:15\"}]".also { calls += "citral $dateTrip" }
        })
        citral.fetchSchedules("1", "1", "0", "POA", "GRM", "01-12-2026")
        citral.fetchSchedules("1", "1", "0", "POA", "GRM", "01-12-2026")
        assertEquals(CacheType.HIT, citral.cache)
        citral.fetchSchedules("1", "1", "0", "POA", "GRM", "02-12-2026")
        citral.fetchSources()
        CacheManager.delStartsWith("CMT_")
        citral.fetchSources()
        assertEquals(CacheType.HIT, citral.cache)
        assertEquals(listOf("citral 01-12-2026", "citral 02-12-2026", "citral sources"), calls.drop(6))
    }

    /** Opens [company], picks [steps] in its panels and returns the times screen. */
    private fun times(company: String, vararg steps: String): android.app.Activity {
        val screen = open(main(), company)
        steps.forEach { pick(screen, it) }
        return AppHost.follow(screen)
    }

    /** A Feitoria line's times by direction and day. */
    @Test
    fun feitoria() {
        val times = times("FEITORIA", "F01")
        chip(times, "SÁBADOS")
        chip(times, "CENTRO-BAIRRO")
        assertEquals(every("05:45", "22:30", 30), departures(times))
    }

    /** A Leopoldense line's times by direction and day. */
    @Test
    fun leopoldense() {
        val times = times("LEOPOLDENSE", "L20")
        chip(times, "ÚTEIS")
        chip(times, "BAIRRO-CENTRO")
        assertEquals(every("05:30", "22:30", 30), departures(times))
    }

    /** Sogal's type and line lead to the line's times by direction and day. */
    @Test
    fun sogal() {
        val screen = open(main(), "SOGAL")
        // At start the screen picks "POR CÓDIGO" itself when the list is drawn in time; else the user does.
        AppHost.waitFor("Sogal's types or lines") { offered(screen).any { it.startsWith("0 ") || it.startsWith("200 ") } }
        if (offered(screen).any { it.startsWith("0 ") }) pick(screen, "POR CÓDIGO")
        pick(screen, "200")
        val times = AppHost.follow(screen)
        chip(times, "DOMINGOS")
        chip(times, "BAIRRO-CENTRO")
        assertEquals(every("05:30", "22:30", 45), departures(times))
    }

    /** Citral's origin, destination and travel date lead to that day's departures, by service chip. */
    @Test
    fun citral() {
        val screen = open(main(), "CITRAL")
        pick(screen, "PORTO ALEGRE")
        pick(screen, "GRAMADO")
        CompanyJobs1Support.pickDate(screen, CompanyJobs1Support.next(java.util.Calendar.SUNDAY))
        val times = AppHost.follow(screen)
        assertEquals(listOf("06:15", "10:30", "15:30", "20:00"), departures(times))
        chip(times, "sem")
        assertEquals(listOf("07:30"), departures(times))
        shareStops()
        assertEquals(listOf("07:30"), departures(times))
    }

    /** Expresso Caxiense's origin and destination lead to the departures, by service chip. */
    @Test
    fun caxiense() {
        val times = times("EXPRESSO CAXIENSE", "PORTO ALEGRE", "CAXIAS DO SUL")
        chip(times, "exe")
        val exe = listOf("07:00", "07:00", "07:00", "12:00", "17:30", "17:30", "17:30")
        assertEquals(exe, departures(times))
        shareStops()
        assertEquals(exe, departures(times))
    }

    /** A share that stops reloads the open times screen, which keeps the chosen service. */
    private fun shareStops() = EventBus.getDefault().post(LocationActivity_LocationStopEvent(SharedData(), 1))

    /** Real's day and line lead to that day's departures. */
    @Test
    fun real() {
        val times = times("REAL", br.com.garnovio.japassou.enums.Days["SAB"], "R02")
        assertEquals(every("05:40", "22:40", 45), departures(times))
    }

    /** Soul's direction, line and day lead to the departures. */
    @Test
    fun soul() {
        val times = times("SOUL", "ALVORADA > PORTO ALEGRE", "A1", "SÁBADOS")
        assertEquals(every("05:00", "23:30", 25), departures(times))
    }

    /** Stadtbus's city and line lead to the line's times by direction and day. */
    @Test
    fun stadtbus() {
        val times = times("STADTBUS", "NOVO HAMBURGO", "SB20")
        chip(times, "SÁBADOS")
        chip(times, "centro-bairro")
        assertEquals(every("05:45", "23:00", 45), departures(times))
    }

    /** While its times screen is shown, the line's bus positions are fetched again every 10 s. */
    @Test
    fun stadtbusRefreshesPositions() {
        times("STADTBUS", "NOVO HAMBURGO", "SB10")
        val presenter = br.com.garnovio.japassou.app.App().currentCompany!!.pres() as br.com.garnovio.japassou.empresas.stadtbus.mvp.HorariosPresenter
        assertTrue(presenter.positions.isNotEmpty())
        presenter.positions.clear()
        AppHost.idle(5_000)
        assertTrue(presenter.positions.isEmpty())
        AppHost.waitFor("the positions fetched again") { presenter.positions.isNotEmpty() }
    }

    /** The bus station's departures and arrivals: type, direction, city (letter bar) and date. */
    @Test
    fun veppo() {
        val main = main()
        var screen = open(main, "RODOVIÁRIA POA")
        pick(screen, "HORÁRIOS DA RODOVIÁRIA")
        pick(screen, "PARTIDAS DE PORTO ALEGRE")
        CompanyJobs1Support.letter(screen, "P")
        pick(screen, "PELOTAS")
        CompanyJobs1Support.pickDate(screen, CompanyJobs1Support.next(java.util.Calendar.MONDAY))
        var times = AppHost.follow(screen)
        assertEquals(listOf("06:00", "08:30", "11:00", "14:30", "18:00", "22:45"), departures(times))
        chip(times, "ouro e prata")
        assertEquals(listOf("08:30", "18:00"), departures(times))
        times.finish(); screen.finish(); AppHost.idle(200)

        screen = open(main, "RODOVIÁRIA POA")
        pick(screen, "HORÁRIOS DA RODOVIÁRIA")
        pick(screen, "CHEGADAS EM PORTO ALEGRE")
        CompanyJobs1Support.letter(screen, "S")
        pick(screen, "SANTA MARIA")
        CompanyJobs1Support.pickDate(screen, CompanyJobs1Support.next(java.util.Calendar.SATURDAY))
        times = AppHost.follow(screen)
        assertEquals(listOf("07:00", "12:00", "18:30"), departures(times))
        assertEquals(List(3) { "SANTA MARIA > POA" }, CompanyJobs1Support.rowTexts(times, R.id.horariorow_linha))
    }

    private fun loadedUrl(page: android.app.Activity): String? {
        var url: String? = null
        AppHost.waitFor("a page loaded") {
            url = CompanyJobs1Support.all(page.window.decorView, android.webkit.WebView::class.java)
                    .firstNotNullOfOrNull { org.robolectric.Shadows.shadowOf(it).lastLoadedUrl }
            url != null
        }
        return url
    }

    /** An interstate company opens its own page. */
    @Test
    fun veppoInter() {
        val screen = open(main(), "RODOVIÁRIA POA")
        pick(screen, "EMPRESAS INTERESTADUAIS")
        pick(screen, "PLUMA")
        val page = AppHost.follow(screen)
        assertTrue(page is br.com.garnovio.japassou.empresas.veppo.VeppoInterActivity)
        assertEquals("https://www.pluma.example/", loadedUrl(page))
        // Leaving the page and coming back keeps it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page)
        AppHost.idle(600)
        assertEquals("https://www.pluma.example/", loadedUrl(page))
    }

    /** A BuscaÔnibus search: origin and destination (letter bars) and date open its results page. */
    @Test
    fun buscaOnibus() {
        val screen = open(main(), "RODOVIÁRIA POA")
        pick(screen, "BUSCA ÔNIBUS")
        CompanyJobs1Support.letter(screen, "P")
        pick(screen, "Porto Alegre, RS")
        CompanyJobs1Support.letter(screen, "C")
        pick(screen, "Curitiba, PR")
        val day = CompanyJobs1Support.next(java.util.Calendar.FRIDAY)
        CompanyJobs1Support.pickDate(screen, day)
        val page = AppHost.follow(screen)
        assertEquals("https://www.buscaonibus.com.br/horario/porto-alegre-rs/curitiba-pr?dt=" +
                java.text.SimpleDateFormat("yyyy-MM-dd").format(day.time), loadedUrl(page))
    }

    /** Hands the times screen's result back to the company screen, as Android does when it finishes. */
    private fun giveBack(times: android.app.Activity, screen: android.app.Activity) {
        val shadow = org.robolectric.Shadows.shadowOf(times)
        assertTrue(times.isFinishing)
        org.robolectric.Shadows.shadowOf(screen).receiveResult(times.intent, shadow.resultCode, shadow.resultIntent)
    }

    /**
     * Sogil intermunicipal (origin, destination, day, service, line); the times screen's
     * direction chip swaps origin and destination, its sort chip orders the rows by line, and its
     * day chip goes back to the choice of day, where another day leads to its times with the same
     * service and line.
     */
    @Test
    fun sogil() {
        val main = main()
        val screen = open(main, "SOGIL")
        listOf("INTERMUNICIPAL", "GRAVATAÍ", "PORTO ALEGRE", "DIAS ÚTEIS", "COMUM", "G01").forEach { pick(screen, it) }
        var times = AppHost.follow(screen)
        assertEquals(every("05:00", "23:00", 20), departures(times))
        CompanyJobs1Support.chipAt(times, R.id.sogil_times_direction_day, 1)
        giveBack(times, screen)
        times = AppHost.follow(screen)
        assertEquals(every("05:50", "23:00", 20), departures(times))
        assertEquals(listOf("GRAVATAÍ - PORTO ALEGRE VIA FREEWAY (VOLTA)"),
                CompanyJobs1Support.rowTexts(times, R.id.horariorow_linha).distinct())
        chip(times, "LINHA")
        assertEquals(every("05:50", "23:00", 20), departures(times))
        chip(times, "DIAS ÚTEIS")
        // The days come back while the day panel's closing animation still runs: animation frames
        // are held until the panel is opened again.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        giveBack(times, screen)
        val dias = screen.findViewById<br.com.garnovio.japassou.views.FilterPanelView>(R.id.sogil_panel_dia)
        AppHost.waitFor("the day panel opened again") { dias.isOpened }
        org.robolectric.shadows.ShadowChoreographer.setPaused(false)
        AppHost.idle(600)
        assertEquals(listOf("DIAS ÚTEIS", "SÁBADOS", "DOMINGOS"), offered(screen).map { it.substringAfter(' ') })
        // The service and line kept from before are chosen again by themselves.
        pick(screen, "SÁBADOS")
        assertEquals(every("05:50", "23:00", 40), departures(AppHost.follow(screen)))
    }

    /** Sogil municipal (origin, day, line), which also loads the cars and their trips first. */
    @Test
    fun sogilMunicipal() {
        val screen = open(main(), "SOGIL")
        listOf("MUNICIPAL", "GRAVATAÍ", "DIAS ÚTEIS", "M10").forEach { pick(screen, it) }
        val times = AppHost.follow(screen)
        assertEquals(every("00:00", "23:50", 10), departures(times))
        assertEquals(listOf("PARQUE DOS ANJOS - CENTRO"), CompanyJobs1Support.rowTexts(times, R.id.horariorow_linha).distinct())
        // The find action fetches the cars and opens the buses on their way.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.menu_action_find)
        assertEquals(SogilEmTransitoActivity::class.java, AppHost.follow(screen).javaClass)
    }
}
