package br.com.garnovio.japassou

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.sogil.SogilFindActivity
import br.com.garnovio.japassou.empresas.teu.TeuFindActivity
import br.com.garnovio.japassou.empresas.transbus.TransbusFindActivity
import br.com.garnovio.japassou.empresas.vimsa.VimsaFindActivity
import br.com.garnovio.japassou.empresas.visate.VisateFindActivity
import br.com.garnovio.japassou.models.InfoWindowData
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The live bus position on the other companies' Find screens: from a departure on its way (its
 * row's gps button, or for TEU a prediction's row), the map shows the line's track, its stops and
 * the buses the server places along the track now.
 */
@RunWith(RobolectricTestRunner::class)
class FindJobsTest {

    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The first row of the times list that [matches], scrolling the list to it. */
    private fun rowOf(times: Activity, matches: (View) -> Boolean): View? =
            AppHost.row(CompanyJobs1Support.all(times.window.decorView, RecyclerView::class.java).first { it.isShown }, matches)

    private fun markers(map: GoogleMap, type: Int) = map.markers.filter { (it.tag as? InfoWindowData)?.type == type }

    /** Taps the gps button of a departure on its way and checks the Find screen's map. */
    private fun busesOnTheMap(times: Activity, find: Class<*>, stops: Int, tracks: Int = 1) {
        var gps: View? = null
        AppHost.waitFor("a departure with its bus on the way") {
            gps = rowOf(times) { it.findViewById<View>(R.id.horariorow_btn_gps)?.isShown == true }?.findViewById(R.id.horariorow_btn_gps)
            gps != null
        }
        gps!!.performClick()
        val screen = AppHost.follow(times)
        assertEquals(find, screen.javaClass)
        val map = AppHost.map(screen)
        AppHost.waitFor("the bus markers") { markers(map, 0).isNotEmpty() }
        assertEquals(tracks, map.polylines.size)
        assertEquals(stops, markers(map, 1).size)
    }

    @Test
    fun transbus() = busesOnTheMap(Jobs2.lookUp("TRANSBUS", "transbus", "linha" to "ESTAÇÃO CANOAS - GUAJUVIRAS"), TransbusFindActivity::class.java, 3)

    @Test
    fun vimsa() = busesOnTheMap(Jobs2.lookUp("VIMSA", "vimsa", "linha" to "MONTENEGRO - CENTRO"), VimsaFindActivity::class.java, 3)

    @Test
    fun visate() = busesOnTheMap(Jobs2.lookUp("VISATE", "visate", "tipo" to "POR CÓDIGO", "linha" to "CENTRO - SÃO PELEGRINO"), VisateFindActivity::class.java, 3)

    /** Sogil municipal (findSogil on): both directions' tracks and stops, and the line's car. */
    @Test
    fun sogil() {
        val screen = CompanyJobs1Support.open(CompanyJobs1Support.main(), "SOGIL")
        listOf("MUNICIPAL", "GRAVATAÍ", "DIAS ÚTEIS", "M10").forEach { CompanyJobs1Support.pick(screen, it) }
        busesOnTheMap(AppHost.follow(screen), SogilFindActivity::class.java, 6, 2)
    }

    /**
     * TEU: at stop 9003 (22 minutes after departure) line 101's first prediction, whose bus has
     * left, opens the map with the track and that bus, the one the prediction names.
     */
    @Test
    fun teu() {
        val screen = Jobs2.openCompany("TEU")
        Jobs2.pick(Jobs2.panel(screen, "teu_panel_tipo"), "PARADAS PRÓXIMAS")
        Jobs2.locate(screen, -29.9168, -51.1826)
        Jobs2.pick(Jobs2.panel(screen, "teu_panel_parada"), "9003")
        val previsoes = Jobs2.times(screen)
        val presenter = App().currentCompany!!.pres() as br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter
        val first = presenter.previsoes.first { it.sgLin == "T101" }
        assertTrue(first.prev, first.prev.filter(Char::isDigit).toInt() <= 21)
        val car = first.numVeicGestor
        var row: View? = null
        AppHost.waitFor("the row of bus $car") {
            row = rowOf(previsoes) { AppHost.texts(it).contains(car) }
            row != null
        }
        row!!.findViewById<View>(R.id.horariorow_container).performClick()
        val find = AppHost.follow(previsoes)
        assertTrue(find is TeuFindActivity)
        val map = AppHost.map(find, R.id.teufind_map)
        AppHost.waitFor("the bus $car on its track") { markers(map, 0).isNotEmpty() && map.polylines.size == 1 }
        assertEquals(listOf(car), markers(map, 0).map { (it.tag as InfoWindowData).servico })
    }
}
