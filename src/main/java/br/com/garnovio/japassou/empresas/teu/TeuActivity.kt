/*
 * Runs a drill-down of list panels for one company's transit data: the user picks a type, then
 * either a city, a line and its timetable, or a nearby stop on an osmdroid map and its forecasts.
 * Each setup method stores the chosen item on the shared presenter and starts an async retrieval.
 * The matching update override reads the presenter's list back and either opens the next panel or
 * steps back with a warning when the list is empty. Timetables and forecasts open other activities
 * with request codes 10000 and 10001, and onActivityResult unwinds the panels when those
 * activities return. State shared across steps is kept in filtro, alreadyResumed, job and the
 * presenter's fields.
 */
package br.com.garnovio.japassou.empresas.teu

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.teu.adapters.CidadesAdapter
import br.com.garnovio.japassou.empresas.teu.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.teu.adapters.ProximasAdapter
import br.com.garnovio.japassou.empresas.teu.adapters.TiposAdapter
import br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.android.synthetic.main.activity_teu.*
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class TeuActivity : CompanyBaseActivity(), OnMapReadyCallback, MapEventsReceiver {

    /**
     * Placeholder instance only; onCreate replaces it with the presenter held by the current
     * company, so selections and lists live on that company object.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()
    lateinit var mMap: GoogleMap
    lateinit var mapView: MapView
    lateinit var markerOptions: MarkerOptions

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teu)
        setupToolbar(app.currentCompany)

        app.currentCompany.createPresenter { HorariosPresenter() }
        // The cast throws ClassCastException if the company already holds a presenter of another
        // type.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.attachActivity(this)

        // An extra of "{}" leaves filtro unchanged and "" clears it. Any other value is decoded as
        // a JSON string map that the panel adapters receive as a filter.
        if (intent.getStringExtra("filter") != "{}") {
            filtro = if (intent.getStringExtra("filter") == "") null else {
                json.decodeFromString<Map<String, String>?>(intent.getStringExtra("filter")!!)
            }
        }

        // The osmdroid configuration is loaded before initViews creates any MapView.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(applicationContext))
        initViews()
        initMessages(app.currentCompany.name.tlc())
        setupTipos()

    }

    override fun onResume() {

        super.onResume()
        mapView.onResume()
        // Ads are set up only on the first resume after alreadyResumed was reset; updateHorarios
        // and updatePrevisoes reset it before launching a child activity.
        if (!alreadyResumed) {
            alreadyResumed = true
            setupAds(this.main_adview)
        }

    }

    override fun onPause() {

        super.onPause()
        mapView.onPause()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Filter progress is hidden for every request code, including unknown ones.
        filterProgressHide()

        when (requestCode) {

            // Returning from the timetable screen clears the shortcut flag and the filter, then
            // sends the line panel back to its list.
            10000 -> {
                app.internal.fromShortcut = false
                filtro = null
                teu_panel_linha.back()
            }

            10001 -> teu_panel_parada.back()
            // Code 10002 reloads the type list from scratch.
            10002 -> setupTipos()

        }

    }

    override fun onBackPressed() {

        // While the blocking progress is visible, Back cancels the running retrieval job instead
        // of navigating.
        if (main_progress.isShown) {
            progressHide(tag = "TeuActivity.onBackPressed")
            job.cancel()
            return
        }

        // Back unwinds one level in a fixed priority: filtered line list, open line panel, open
        // city panel, filtered stop list, open stop panel, then the default behaviour. For
        // example, with the line panel open and unfiltered, it closes that panel and returns the
        // city panel to its list.
        if (teu_panel_linha.isFiltered) teu_panel_linha.back() else
            if (teu_panel_linha.isOpened) {
                teu_panel_linha.close()
                teu_panel_cidade.back()
            } else
                if (teu_panel_cidade.isOpened) {
                    teu_panel_cidade.close()
                    teu_panel_tipo.back()
                } else
                    if (teu_panel_parada.isFiltered) teu_panel_parada.back() else
                        if (teu_panel_parada.isOpened) {
                            teu_panel_parada.close()
                            teu_panel_tipo.back()
                        } else super.onBackPressed()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.company_menu, menu)
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.menu_action_cache -> {
                progressShow("Aguarde, limpando cache.")
                doAsync {
                    // Removes every cache entry whose key starts with the company name plus an
                    // underscore; for a company named "teu" the prefix is "teu_".
                    CacheManager.delStartsWith("${app.currentCompany.name}_")
                    uiThread {
                        progressHide()
                        toastyShow("s", "Cache limpo.")
                        // The simulated title click resets all panels and reloads the types
                        // through setupTipos.
                        teu_panel_tipo.performTitleClick()
                    }
                }
            }

            R.id.menu_action_www -> startWebActivity(app.currentCompany.name.tuc(), app.currentCompany.url)

            R.id.menu_action_contact -> {
                toastyShow("i", "Em breve...")
                // Returns false without calling super, so the item is marked as not handled.
                return false
            }

        }

        return super.onOptionsItemSelected(item)

    }

    override fun onDestroy() {

        // The view is detached before the activity is torn down.
        presenter.detachView()
        super.onDestroy()

    }

    private fun initViews() {

        mapView = MapView(this)
        // The MapView built on the previous line is replaced at once by the map the stop panel
        // initialises.
        mapView = teu_panel_parada.initMap(this)

        // A click on the type title is a full reset: it clears the filter, closes every lower
        // panel and fetches the types again.
        teu_panel_tipo.onTitleClickListener(View.OnClickListener {

            filtro = null
            teu_panel_linha.close()
            teu_panel_cidade.close()
            teu_panel_parada.close()
            teu_panel_tipo.back()
            setupTipos()

        })

        // A click on the city title closes the line panel and shows the city list again.
        teu_panel_cidade.onTitleClickListener(View.OnClickListener {
            teu_panel_linha.close()
            teu_panel_cidade.back()
        })

        teu_panel_parada.onTitleClickListener(View.OnClickListener {
            teu_panel_parada.back()
        })

        teu_panel_linha.onTitleClickListener(View.OnClickListener {
            teu_panel_linha.back()
        })

    }

    private fun setupTipos() {

        progressShow()
        presenter.retrieveTiposAsync()

    }

    override fun updateTipos(message: String) {

        // With no types, only a warning is shown and the panels stay as they are.
        if (presenter.tipos.isEmpty()) {
            filterProgressHide()
            toastyShow("w", "Sem itens de menu até o momento.")
            return
        }

        // Type value "0" leads to cities and "1" to nearby stops, which first needs fine-location
        // permission. Any other value does nothing. A denied request shows either a settings
        // dialog, when permanently denied, or a retry hint.
        teu_panel_tipo.listAdapter(
                TiposAdapter(presenter.tipos) { when (it.value) { "0" -> setupCidades(it); "1" -> { if (hasPermission(ACCESS_FINE_LOCATION)) setupProximas(it) else requestPermission(ACCESS_FINE_LOCATION) { granted, permanentlyDenied -> if (permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso do GPS, você não conseguirá ver as paradas próximas.") else toastyShow("i", "Tente novamente") } } } },
                filtro
        )

        filterProgressHide()

    }

    private fun setupCidades(mnu: Base) {

        filterProgressShow()
        presenter.tipo = mnu
        teu_panel_tipo.update(presenter.tipo.text)
        presenter.retrieveCidadesAsync()

    }

    override fun updateCidades(message: String) {

        // An empty city list moves the type panel back so the user can pick again.
        if (presenter.cidades.isEmpty()) {
            filterProgressHide()
            teu_panel_tipo.back()
            toastyShow("w", "Sem cidades até o momento.")
            return
        }

        teu_panel_cidade.open()
        teu_panel_cidade.listAdapter(
                CidadesAdapter(presenter.cidades) { setupLinhas(it) },
                filtro
        )

        filterProgressHide()

    }

    /**
     * The lint warning is suppressed because the type adapter checks the location permission
     * before calling this.
     */
    @SuppressLint("MissingPermission")
    private fun setupProximas(mnu: Base) {

        filterProgressShow()
        presenter.tipo = mnu
        teu_panel_tipo.update(presenter.tipo.text)
        presenter.retrieveProximasAsync()

    }

    override fun updateProximas(message: String) {

        // An empty nearby-stop list moves the type panel back so the user can pick again.
        if (presenter.proximas.isEmpty()) {
            filterProgressHide()
            teu_panel_tipo.back()
            toastyShow("w", "Sem paradas próximas até o momento.")
            return
        }

        teu_panel_parada.open()
        // The map centres on the long-pressed point when one exists, otherwise on fixed fallback
        // coordinates.
        mapView.controller.setCenter(GeoPoint(presenter.local?.latitude ?: -30.027539, presenter.local?.longitude ?: -51.228092))
        drawBusStopsOnMap()
        // The point is cleared after use, so a later search that does not come from a long press
        // starts without it.
        presenter.local = null
        teu_panel_parada.listAdapter(
                ProximasAdapter(presenter.proximas) { setupPrevisoes(it) },
                filtro
        )

        filterProgressHide()

    }

    private fun setupLinhas(cid: City) {

        filterProgressShow()
        presenter.cidade = cid
        teu_panel_cidade.update(presenter.cidade.text)
        presenter.retrieveLinhasAsync()

    }

    override fun updateLinhas(message: String) {

        // An empty line list moves the city panel back so the user can pick another city.
        if (presenter.linhas.isEmpty()) {
            filterProgressHide()
            teu_panel_cidade.back()
            toastyShow("w", "Sem linhas para esta cidade até o momento.")
            return
        }

        teu_panel_linha.open()
        teu_panel_linha.listAdapter(
                LinhasAdapter(presenter.linhas.filter { it.source == presenter.cidade.value }.toMutableList()) { setupHorarios(it) },
                filtro
        )
        filterProgressHide()

    }

    private fun setupHorarios(lin: Line) {

        filterProgressShow("Aguarde,<br>obtendo os horários.")
        presenter.linha = lin
        teu_panel_linha.update(presenter.linha.text)
        // The job is stored so onBackPressed can cancel the timetable fetch while progress is
        // shown.
        retrieveShare(app.currentCompany.name, "") { job = presenter.retrieveHorariosAsync() }

    }

    override fun updateHorarios(message: String) {

        // An empty timetable hides the blocking progress and returns the line panel to its list.
        if (presenter.horarios.isEmpty()) {
            progressHide(tag = "TeuActivity.updateHorarios.isEmpty")
            teu_panel_linha.back()
            toastyShow("w", "Sem horários para esta linha até o momento.")
            return
        }

        // The reset makes onResume set up ads again after TeuTimesActivity returns with code
        // 10000.
        alreadyResumed = false
        startActivityForResult<TeuTimesActivity>(10000)
        progressHide(tag = "TeuActivity.updateHorarios")

    }

    private fun setupPrevisoes(ptn: Point) {

        filterProgressShow("Aguarde,<br>obtendo as previsões.")
        presenter.proxima = ptn
        teu_panel_parada.update(presenter.proxima.text)
        // The forecasts call also loads timetables, and the returned job can be cancelled from
        // onBackPressed.
        retrieveShare(app.currentCompany.name, "") { job = presenter.retrievePrevisoesWithHorariosAsync() }

    }

    override fun updatePrevisoes(message: String) {

        // An empty forecast list hides the blocking progress and returns the stop panel to its
        // list.
        if (presenter.previsoes.isEmpty()) {
            progressHide(tag = "TeuActivity.updatePrevisoes.isEmpty")
            teu_panel_parada.back()
            toastyShow("w", "Sem previsões para esta parada até o momento.")
            return
        }

        // The reset lets ads be set up again after TeuPrevisoesActivity returns with code 10001.
        alreadyResumed = false
        startActivityForResult<TeuPrevisoesActivity>(10001)
        progressHide(tag = "TeuActivity.updatePrevisoes")

    }

    private fun drawBusStopsOnMap() {

        if (presenter.proximas.isEmpty()) return
        // Each stop adds one marker without removing older overlays; only longPressHelper clears
        // them.
        for (point in presenter.proximas) {

            val marker = Marker(mapView)
            marker.position = GeoPoint(point.lat, point.lng)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // The double-bang throws if the drawable cannot be resolved.
            marker.icon = R.drawable.ic_bus_stop1_12dp.asDrawable()!!
            marker.title = point.text
            marker.subDescription = "${point.value} ::: clique aqui"
            marker.relatedObject = point
            // Tapping a marker opens the forecasts for that stop, and returning true consumes the
            // tap so osmdroid's default info window does not open.
            marker.setOnMarkerClickListener(object: Marker.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker, mapView: MapView): Boolean {
                    setupPrevisoes(point)
                    return true
                }
            })

            mapView.overlays.add(marker)

        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
    }

    /**
     * Single taps are consumed and ignored.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        return true
    }

    /**
     * A long press clears all markers, re-initialises the panel's map and places a single marker
     * at the pressed point. It stores the point as the search location and reruns the nearby
     * search with the current type.
     */
    override fun longPressHelper(p: GeoPoint): Boolean {

        mapView.overlays.clear()
        mapView.invalidate()
        mapView = teu_panel_parada.initMap(this)
        mapView.overlays.add(Marker(mapView).also { it.position = p })
        presenter.local = LatLng(p.latitude, p.longitude)
        setupProximas(presenter.tipo)

        return true

    }

}
