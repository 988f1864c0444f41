/*
 * Shows a Google map around one fixed coordinate, with a progress bar filling over a 20-second
 * countdown that clears the map when it ends and then restarts its bar at zero. onCreate lays out
 * the views, asks for the map asynchronously and takes the presenter from app.currentCompany.
 * Until onMapReady assigns mMap and markerOptions, setupMap and locationShow return early. The
 * popup menu writes the map-type and traffic flags, which setupMap reads. Clicking a marker whose
 * InfoWindowData tag has type 0 opens its info window, and clicking that window reverse-geocodes
 * the marker and stores the address in the tag.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.graphics.Point
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer

import androidx.appcompat.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.sogil.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation

import kotlinx.android.synthetic.main.activity_location.*

/**
 * Classe que contem todo o comportamento para exibir o mapa.
 * implements OnMapReadyCallback - função de descoberta do mapa.
 * */
class SogilEmTransitoActivity : BaseViewActivity(), OnMapReadyCallback {

    // Presenter
    private var presenter = HorariosPresenter()
    // Instancia do Google Maps
    private lateinit var mMap: GoogleMap
    // Opções padrão do marcador
    private lateinit var markerOptions: MarkerOptions
    private var currLocationMarker : Marker? = null

    // menu de ações do mapa
    var showMapNormal = true
    // Together with showMapNormal, these type flags have exactly one set at a time: each type
    // branch of the menu listener sets one and clears the other three. setupMap tests them in the
    // order normal, satellite, hybrid, terrain.
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    // Independent of the type flags; only the traffic item flips it.
    var showTraffic = false

    // indica se a activity foi pausada
    var itWasPaused : Boolean = false

    // A new timer is built on every onResume, and Android calls onResume before any onPause, so
    // cancel() in onPause always finds it assigned.
    lateinit var countDownTimer: CountDownTimer

    /**
     * Função onCreate() primeiro evento que é chaamdo na APP
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // Replaces the default presenter; the cast throws if the current company's presenter is of
        // another type.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = R.string.google_maps_direction_key.asString()
        initViews()
        initListeners()
    }

    /**
     * Cria o contador que atualiza a barra de progresso e recarrega a localização ao terminar.
     * */
    override fun onResume() {
        super.onResume()
        // The timer ticks every 10 ms. Progress is the elapsed part, 20.sec() minus the time left,
        // against the max of 20000 set in initViews. If 20.sec() yields 20000, then 5000 ms left
        // reads 15000 of 20000.
        countDownTimer = object : CountDownTimer(20.sec(), 10L) {
            override fun onTick(millisUntilFinished: Long) {
                val progress: Int = (20.sec() - millisUntilFinished).toInt()
                location_progress.progress = progress
            }

            override fun onFinish() {
                // locationShow() skips the redraw while onMapReady has not run yet; the catch
                // keeps the timer callback from crashing, and the bar is reset only on success.
                try {
                    locationShow()
                    location_progress.progress = 0
                }catch (e:Exception){
                }
            }
        }
        // On return from a pause the map is cleared at once instead of waiting for the next
        // countdown to end.
        countDownTimer.start()
        if(itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    /**
     * Cancela o contador e a geocodificação ao pausar a activity.
     */
    override fun onPause() {
        // Cancelling the timer and stopping geocoding keep onFinish and a pending reverse-lookup
        // callback from touching the views while the activity is paused; the flag tells onResume
        // to redraw.
        countDownTimer.cancel()
        SmartLocation.with(this).geocoding().stop()
        itWasPaused = true
        super.onPause()
    }

    /**
     * Chama da função que exibe informações da visão principal do acitivity_location
     * */
    fun initViews() {
        location_itinerario_info.text = app.currentCompany.name.tuc()
        location_itinerario_info.show()
        location_btn_options.show()
        location_progress.show()
        // Must match the 20-second countdown so the bar is full when onFinish fires.
        location_progress.max = 20000
        location_btn_negativate.hide()
        location_btn_share_cancel.hide()
        location_info_container.hide()
        // The waiting message is shown from the start, before getMapAsync delivers the map.
        progressShow("Aguardando mapa ficar pronto...")
    }
    /**
     * Configura os listeners dos botões e o menu de opções do mapa.
     * */
    private fun initListeners(){
        location_btn_back.setOnClickListener { finish() }
        location_btn_info_toggle.setOnClickListener {
            // isShown is false while the panel is hidden, so each press flips both the panel and
            // the arrow icon.
            if(location_itinerario_info.isShown) {
                location_itinerario_info.hide()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                location_itinerario_info.show()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }
        // The popup is built once and reused, so its checked states persist between openings.
        val popup = PopupMenu(this, location_btn_options)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.sogil_find_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Each map-type branch sets its own flag, clears the other three, and mirrors all
                // four into the menu checkmarks. It then reapplies the map type and clears the
                // map.
                R.id.sogil_action_hybrid -> {
                    showMapHybrid = true
                    showMapSatelite = false
                    showMapNormal = false
                    showMapTerrain = false
                    item.isChecked = showMapHybrid
                    popup.menu.findItem(R.id.sogil_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.sogil_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.sogil_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.sogil_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapTerrain = false
                    item.isChecked = showMapNormal
                    popup.menu.findItem(R.id.sogil_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.sogil_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.sogil_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.sogil_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    showMapHybrid = false
                    showMapTerrain = false
                    item.isChecked = showMapSatelite
                    popup.menu.findItem(R.id.sogil_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.sogil_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.sogil_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.sogil_action_terrain -> {
                    showMapTerrain = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapNormal = false
                    item.isChecked = showMapTerrain
                    popup.menu.findItem(R.id.sogil_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.sogil_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.sogil_action_normal).isChecked = showMapNormal
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.sogil_action_traffic -> {
                    // Traffic only toggles the overlay, so the map is not cleared here.
                    showTraffic = !showTraffic
                    item.isChecked = showTraffic
                    setupMap()
                }
            }
            // After any item click the popup is shown again, and returning true marks the click as
            // handled.
            popup.show()
            true
        }
        location_btn_options.setOnClickListener {
            // Route and stop items are recomputed on each press, visible only while the matching
            // presenter list has entries.
            popup.menu.findItem(R.id.sogil_action_route_go).isVisible = !presenter.itinerarios.isEmpty()
            popup.menu.findItem(R.id.sogil_action_route_back).isVisible = !presenter.itinerarioVolta.isEmpty()
            popup.menu.findItem(R.id.sogil_action_busstop).isVisible = !presenter.paradas.isEmpty()
            popup.show()
        }
    }

    /**
     * Aplica as configurações e o tipo de mapa selecionados.
     * */
    private fun setupMap() {
        // Flags chosen before the map is ready are kept and applied when onMapReady calls this.
        if (!::mMap.isInitialized) return
        mMap.isBuildingsEnabled = false
        mMap.isIndoorEnabled = false
        mMap.isTrafficEnabled = showTraffic
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isZoomGesturesEnabled = true
        mMap.uiSettings.isTiltGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = true

        // Normal and terrain use the black bus icon and satellite and hybrid the yellow one. The
        // icon goes into markerOptions, so it applies only to markers made from those options
        // afterwards. The !! throws if a drawable resolves to null.
        if(showMapNormal){
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        } else if(showMapSatelite) {
            mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        } else if(showMapHybrid) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        } else if(showMapTerrain) {
            mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        }
    }

    /**
     * Quando o mapa esta pronto ele, chama essa funçã para setar os objetos gerados
     * na criação do mapa.
     * */
    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap
        mMap.clear()
        // Top padding of 56 dp shifts the map controls and the camera's centre down by that
        // amount.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)
        markerOptions = MarkerOptions()
        setupMap()

        // Bounds built from this single point have no extent, so the zoom animation that follows
        // sets the actual view.
        val posoa = LatLng(-29.939562 , -50.994708)

        val builder = LatLngBounds.Builder()
                .include(posoa)
        val bounds = builder.build()
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        // Uses the display width, a height of 250 px and 30 px padding for the bounds fit.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, point.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
        // Enabling the my-location layer throws SecurityException unless location permission has
        // been granted.
        mMap.isMyLocationEnabled = true

        val customInfoWindow = CustomInfoWindowGoogleMapAdapter(this@SogilEmTransitoActivity)
        mMap.setInfoWindowAdapter(customInfoWindow)

        // Returning true consumes every marker click, so the map's default camera move and info
        // window never run. Only type-0 markers open their window. A marker whose tag is not
        // InfoWindowData makes the cast throw.
        mMap.setOnMarkerClickListener { marker ->
            val markerMap: InfoWindowData = marker.tag as InfoWindowData
            if (markerMap.type == 0) {
                marker.showInfoWindow()
            }
            true
        }
        mMap.setOnInfoWindowClickListener { marker ->
            val markerMap: InfoWindowData = marker.tag as InfoWindowData
            if (markerMap.type == 0) {
                retrieveAddress(marker)
            }
        }
        locationShow()
    }

    /**
     * mostra o endereços onde a marcação foi setada.
     * */
    private fun retrieveAddress(marker : Marker) {
        val markerMap: InfoWindowData = marker.tag as InfoWindowData
        // The provider string only labels the Location; the coordinates come from the marker's
        // tag.
        val location = Location("sogilfind")
        location.latitude = markerMap.lat
        location.longitude = markerMap.lng
        SmartLocation.with(this).geocoding()
                .reverse(location, object:OnReverseGeocodingListener{
                    override fun onAddressResolved(original: Location?, results: List<Address>?) {
                        if(!results.isNullOrEmpty()) {
                            val addr = results[0]
                            var compl = ""
                            // Joins every address line with a newline, and dropLast removes the
                            // trailing one: lines "A" and "B" give "A\nB". With
                            // maxAddressLineIndex at -1 the range is empty and the address becomes
                            // "".
                            for (i in 0..addr.maxAddressLineIndex) compl += addr.getAddressLine(i) + "\n"
                            markerMap.endereco = compl.dropLast(1)
                            // Storing the tag and reopening the window makes the adapter render
                            // the resolved address; an empty or null result leaves the marker
                            // unchanged.
                            marker.tag = markerMap
                            marker.showInfoWindow()
                        }
                    }
                })
    }

    /**
     * Limpa o mapa para redesenhar a localização.
     * */
    private fun locationShow() {
        // Called from the timer, the menu and onResume, any of which can run before onMapReady.
        if (!::mMap.isInitialized) return
        // Removes every marker and shape, including any info window currently open.
        mMap.clear()
    }

}
