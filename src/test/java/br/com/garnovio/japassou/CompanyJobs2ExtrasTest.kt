package br.com.garnovio.japassou

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.teu.TeuActivity
import br.com.garnovio.japassou.empresas.teu.mvp.data.TeuNetwork
import br.com.garnovio.japassou.empresas.teu.mvp.data.TeuRepository
import br.com.garnovio.japassou.extensions.md5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import server.StandInServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit

/**
 * Company jobs beyond plain timetables: TEU nearby stops and predictions,
 * Trensurb status and stations map, Sinoscap and Hamburguesa PDFs; each company
 * opened from the main screen's list and checked against the stand-in server's data.
 */
@RunWith(RobolectricTestRunner::class)
class CompanyJobs2ExtrasTest {

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** TEU line 101 at stop 9001 (8 minutes after departure), as the server's data has it: (signpost, minutes to wait). */
    private fun expectedArrivals(): List<Pair<String, String>> {
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val step = when (now.get(Calendar.DAY_OF_WEEK)) { Calendar.SATURDAY -> 25; Calendar.SUNDAY -> 40; else -> 15 }
        return listOf("101 GUAJUVIRAS" to 5, "101 CENTRO" to 20).flatMap { (signpost, first) ->
            (first..23 * 60 + 59 step step).map { it + 8 - minute }.filter { it in 0..120 }.map { signpost to it.toString() }
        }.sortedBy { it.toString() }
    }

    @Test
    fun teuNearbyStops() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = Jobs2.openCompany("TEU") as TeuActivity
        Jobs2.pick(Jobs2.panel(screen, "teu_panel_tipo"), "PARADAS PRÓXIMAS")
        Jobs2.locate(screen, -29.9009, -51.1497)
        // Only stop 9001 lies within 3 km: one row, one marker on the osmdroid map.
        val stops = Jobs2.panel(screen, "teu_panel_parada").findViewById<RecyclerView>(R.id.panel_list)
        AppHost.waitFor("the nearby stops") { (stops.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, stops.adapter!!.itemCount)
        assertEquals(listOf("Av. Boqueirão - Guajuviras"), screen.mapView.overlays.filterIsInstance<Marker>().map { it.title })
        Jobs2.pick(Jobs2.panel(screen, "teu_panel_parada"), "9001")
        val before = expectedArrivals()
        val previsoes = Jobs2.times(screen)
        val rows = Jobs2.rows(previsoes.findViewById(R.id.teu_previsoes_horario_list))
        val shown = rows.mapNotNull { row ->
            val wait = row.firstOrNull { it.startsWith("previsão") }?.replace(Regex("[^\\d]"), "") ?: return@mapNotNull null
            (row.firstOrNull { it.startsWith("101 ") } ?: "") to wait
        }.sortedBy { it.toString() }
        assertTrue("arrivals $shown, server's $before", shown.isNotEmpty() && (shown == before || shown == expectedArrivals()))
    }

    /**
     * The predictions load TEU's cities and lines at the same time (and its Find screen the
     * tracks with the predictions): each fetch answers, and caches, its own list even when both
     * answers arrive together.
     */
    @Test
    fun teuFetchesAtTheSameTime() {
        val together = CyclicBarrier(2)
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TeuNetwork::class.java)) { _, method, _ ->
            together.await(5, TimeUnit.SECONDS)
            method.name
        } as TeuNetwork
        val repository = TeuRepository("TEU", network)
        repeat(200) {
            CacheManager.delStartsWith("TEU_")
            runBlocking(Dispatchers.IO) {
                val cities = async { repository.fetchCities() }
                val lines = async { repository.fetchLines() }
                assertEquals(listOf("fetchCities", "fetchLines"), listOf(cities.await(), lines.await()))
            }
            assertEquals(listOf("fetchCities", "fetchLines"), listOf("cities", "lines").map { CacheManager["TEU_${it.md5()}"]!!.value })
        }
    }

    @Test
    fun trensurbStatus() {
        val screen = Jobs2.openCompany("TRENSURB")
        val status = screen.findViewById<TextView>(R.id.trensurb_operacao)
        AppHost.waitFor("the operation status") { status.text.isNotEmpty() }
        assertEquals("Operação normal", status.text.toString())
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())
        assertTrue(screen.findViewById<TextView>(R.id.trensurb_atualizado).text.toString().startsWith("Atualizado em $today às "))
        // The data's headways: every 15 min 05:00–06:30, 5 until 09:00, 10 until 17:00, 5 until 19:30, 15 until 23:30.
        val minute = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        fun headway(m: Int) = listOf(300 to 15, 390 to 5, 540 to 10, 1020 to 5, 1170 to 15, 1410 to 0).lastOrNull { m >= it.first }?.second ?: 0
        val expected = listOf(minute, minute - 1).map { headway(it) }.map { if (it > 0) "Mercado > Novo Hamburgo ---- ${it}min" else "" }
        val ida = screen.findViewById<TextView>(R.id.trensurb_intervalos_ida).text.toString()
        assertTrue("$ida, expected one of $expected", ida in expected)
    }

    @Test
    fun trensurbStationsMap() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = Jobs2.openCompany("TRENSURB")
        AppHost.waitFor("the status") { screen.findViewById<TextView>(R.id.trensurb_operacao).text.isNotEmpty() }
        shadowOf(screen).clickMenuItem(R.id.menu_action_map)
        val find = AppHost.follow(screen)
        val map = AppHost.map(find)
        AppHost.waitFor("the station markers") { map.markers.size >= 11 }
        assertEquals(listOf("MERCADO", "RODOVIÁRIA", "SÃO PEDRO", "AEROPORTO", "NITERÓI", "CANOAS", "ESTEIO", "SAPUCAIA",
                "UNISINOS", "SÃO LEOPOLDO", "NOVO HAMBURGO").map { "Estação $it" }, map.markers.map { it.title })
        // a station's info window opens its page
        map.infoWindowClickListener!!.onInfoWindowClick(map.markers[0])
        val page = shadowOf(find).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.trensurb.example/estacoes/mercado", page.action to page.dataString)
        val path = map.polylines.single().points
        assertEquals(-30.027 to -51.229, path.first().latitude to path.first().longitude)
        assertEquals(-29.687 to -51.132, path.last().latitude to path.last().longitude)
    }

    /** Picks [line] on a PDF company's screen; checks the viewer intent and the file's bytes against the server's PDF. */
    private fun pdf(company: String, panelId: String, line: String, url: String, name: String): Activity {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // as on a device, the public Downloads folder lies inside the external storage (FileProvider's external-path)
        val storage = RuntimeEnvironment.getTempDirectory().create("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // a fresh process has no FileProvider paths cached from an earlier test's storage
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val screen = Jobs2.openCompany(company)
        Jobs2.pick(Jobs2.panel(screen, panelId), line)
        var viewer: Intent? = null
        AppHost.waitFor("the PDF viewer") { viewer = shadowOf(screen).nextStartedActivity; viewer != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        assertEquals("content", viewer!!.data!!.scheme)
        assertEquals("br.com.garnovio.japassou.provider", viewer!!.data!!.authority)
        assertTrue(viewer!!.data!!.path!!.endsWith(name))
        val bytes = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).readBytes()
        assertTrue(String(bytes.copyOf(5)) == "%PDF-")
        assertTrue(bytes.contentEquals(URL(url).readBytes()))
        return screen
    }

    @Test
    fun sinoscapPdf() {
        val screen = pdf("SINOSCAP", "sinoscap_panel_linha", "CAMPO BOM - SAPIRANGA",
                "https://busline.example/sinoscap/horarios/sc02.pdf", "jpm_sinoscap_CAMPOBOM-SAPIRANGA.pdf")
        // Clearing the cache reloads the lines; while they reload (here failing, with no server),
        // the panel's list keeps the lines it shows.
        val shown = Jobs2.panel(screen, "sinoscap_panel_linha").findViewById<RecyclerView>(R.id.panel_list).adapter!!
        val count = shown.itemCount
        val loaded = (screen as AppParentCompatActivity).job
        StandInServer.stop()
        shadowOf(screen).clickMenuItem(R.id.menu_action_cache)
        AppHost.waitFor("the reload ending") { screen.job !== loaded && screen.job.isCompleted }
        assertEquals(count, shown.itemCount)
    }

    @Test
    fun hamburguesaPdf() { pdf("HAMBURGUESA", "hamburguesa_panel_linha", "RONDÔNIA - CENTRO",
            "https://www.hamburguesa.example/horarios/h20.pdf", "jpm_hamburguesa.pdf") }
}
