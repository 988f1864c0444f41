/*
 * Shows one bus schedule's route on a Google map: its stops, its path with direction arrows, and
 * the live positions of the buses on that route, refreshed on a repeating countdown. onCreate
 * reads the schedule from the intent and asks for the map, and onMapReady then picks the matching
 * track and stop list from the presenter. It draws stops, route and arrows, and starts the first
 * position refresh. locationShow and the CountDownTimer built in onResume form the polling loop:
 * each refresh ends by restarting the timer, and the timer's onFinish calls locationShow again.
 * Popup-menu choices change the shared show* flags, and setupMap and the marker lists apply them
 * to the map.
 */
package br.com.garnovio.japassou.empresas.visate

import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.visate.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Track
import br.com.garnovio.japassou.util.Consts
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.maps.model.SquareCap
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil

import io.nlopez.smartlocation.SmartLocation

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_location.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class VisateFindActivity : BaseViewActivity(), OnMapReadyCallback {

    /**
     * Rebuilt in every onResume and restarted at the end of every locationShow, so it is the delay
     * between two position refreshes.
     */
    lateinit var countDownTimer: CountDownTimer

    /**
     * Set in onPause so the next onResume refreshes positions at once instead of waiting for the
     * map or the timer.
     */
    private var itWasPaused = false

    private lateinit var mMap: GoogleMap

    private lateinit var busStopOptions: MarkerOptions
    /**
     * Reused for every bus marker: locationShow only moves its position, and setupMap swaps its
     * icon when the map type changes.
     */
    private lateinit var markerOptions: MarkerOptions

    /**
     * Only one of the four map-type flags (with showMapNormal) is true after any menu choice;
     * setupMap tests them in order normal, satellite, hybrid, terrain.
     */
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    var showTraffic = false

    /**
     * Replaced in onMapReady by the track whose variantID matches the schedule; its encoded path
     * feeds both the route line and the arrows.
     */
    private var trilha : Track = Track()

    private var paradas : List<Point> = mutableListOf()

    /**
     * Replaced in onCreate by the current company's presenter, which supplies tracks, stops and
     * live positions.
     */
    private var presenter : HorariosPresenter = HorariosPresenter()

    var horario: Schedule = Schedule()

    var showMapNormal = true
    var showBusStop = true
    var showDirection = true

    /**
     * Holds only the route line drawn by the latest drawRoutesOnMap call, which empties the list
     * before adding to it.
     */
    var polylines: MutableList<Polyline> = mutableListOf()

    private var busStopMarkerList: MutableList<Marker> = mutableListOf()
    /**
     * Cleared and refilled on every refresh; the old markers are removed from the map first so
     * buses do not pile up.
     */
    var busMarkerList: MutableList<Marker> = mutableListOf()
    var busDirectionList: MutableList<Marker> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment

        mapFragment.getMapAsync(this)

        // The cast requires the current company's presenter to be a HorariosPresenter.
        presenter = (app.currentCompany.pres()) as HorariosPresenter

        presenter.key = getString(R.string.google_maps_direction_key)

        // The "h" extra is required and must hold a JSON-encoded Schedule; its variantID chooses
        // which track, stops and buses are shown.
        val h = intent.getStringExtra("h")!!
        horario = (if (h == "")
            null
        else
            json.decodeFromString<Schedule?>(h))!!

        initViews()

        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // CountDownTimer counts in milliseconds with a tick every 10 ms, so onTick can fill the
        // progress bar with the elapsed time.
        countDownTimer = object : CountDownTimer(10.sec(), 10L) {

            override fun onFinish() {
                // Each expiry refreshes the positions, and that refresh restarts this timer, which
                // keeps the polling going until onPause cancels it.
                try {
                    locationShow()
                    location_progress.progress = 0
                }catch (e: Exception){
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Elapsed time is the total span minus what remains, so the bar grows from empty
                // to full over one cycle.
                location_progress.progress = (10.sec() - millisUntilFinished).toInt()
            }
        }

        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    override fun onPause() {

        countDownTimer.cancel()

        itWasPaused = true

        // Stops any reverse geocoding started by retrieveAddress, so no callback updates a marker
        // while the screen is paused.
        SmartLocation.with(this).geocoding().stop()

        super.onPause()

    }

    override fun onStop() {
        // Route lines are taken off the map here, and onRestart draws them again.
        for (bm in polylines)
            bm.remove()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // On a restart before the map is ready there is nothing to draw on; onMapReady will draw
        // the route itself.
        if (::mMap.isInitialized)
            drawRoutesOnMap()
    }

    override fun onBackPressed() {
        for (bm in polylines)
            bm.remove()
        super.onBackPressed()
    }

    fun initViews() {

        location_itinerario_info.text = app.currentCompany.name.tuc() + "\n" + presenter.linha.text.tuc()
        location_itinerario_info.show()
        location_btn_options.show()
        location_progress.show()
        // Progress values are elapsed milliseconds from the countdown's onTick.
        location_progress.max = 10000
        location_btn_negativate.hide()
        location_btn_share_cancel.hide()
        location_info_container.hide()

        // The dialog stays up until onMapReady replaces its text and the first route draw or
        // position refresh hides it.
        progressShow("Aguardando mapa ficar pronto...")
    }

    private fun initListeners() {

        location_btn_back.setOnClickListener {
            finish()
        }

        location_btn_info_toggle.setOnClickListener {
            if (location_itinerario_info.isShown) {
                location_itinerario_info.hide()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                location_itinerario_info.show()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }

        val popupMenu = PopupMenu(this, location_btn_options)
        popupMenu.menuInflater.inflate(R.menu.stadtbus_find_menu, popupMenu.menu)

        // Map-type items behave like radio buttons: each one clears the other three flags and
        // check marks, reapplies setupMap for the new type and bus icon, and redraws the buses
        // with that icon.
        popupMenu.setOnMenuItemClickListener { item ->

            when (item.itemId) {

                R.id.stadtbus_action_busstop -> {
                    showBusStop = !showBusStop
                    item.isChecked = showBusStop
                    // Stop and arrow markers are hidden rather than removed, so toggling back
                    // costs no redraw.
                    for (bsm in busStopMarkerList)
                        bsm.isVisible = showBusStop
                }
                R.id.stadtbus_action_direction -> {
                    showDirection = !showDirection
                    item.isChecked = showDirection
                    for (bsm in busDirectionList)
                        bsm.isVisible = showDirection
                }
                R.id.stadtbus_action_hybrid -> {
                    showMapHybrid = true
                    showMapSatelite = false
                    showMapNormal = false
                    showMapTerrain = false
                    item.isChecked = showMapHybrid
                    popupMenu.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popupMenu.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popupMenu.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popupMenu.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapTerrain = false
                    item.isChecked = showMapNormal
                    popupMenu.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popupMenu.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popupMenu.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popupMenu.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    showMapHybrid = false
                    showMapTerrain = false
                    item.isChecked = showMapSatelite
                    popupMenu.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popupMenu.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popupMenu.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popupMenu.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_terrain -> {
                    showMapTerrain = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapNormal = false
                    item.isChecked = showMapTerrain
                    popupMenu.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popupMenu.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popupMenu.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popupMenu.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_traffic -> {
                    showTraffic = !showTraffic
                    item.isChecked = showTraffic
                    setupMap()
                }
            }

            // The menu is shown again after every choice, so several options can be changed in a
            // row.
            popupMenu.show()

            true
        }

        location_btn_options.setOnClickListener { popupMenu.show() }
    }

    /**
     * Reads mMap and markerOptions, so it may run only after onMapReady has set both.
     */
    private fun setupMap() {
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

        if (showMapNormal) {
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            // Buses get a black icon on normal and terrain maps and a yellow one on satellite and
            // hybrid maps, both rotated by the same 90 passed to Core.getImageFromDrawable.
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90));
        }
        else if (showMapSatelite) {
            mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90));
        } else if (showMapHybrid) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90));
        } else if (showMapTerrain){
            mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90));
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        mMap.clear()

        // Leaves 56 dp clear at the top of the map for the controls laid over it.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        // Must exist before setupMap, which sets the bus icon on it.
        markerOptions = MarkerOptions()

        setupMap()

        // first throws if the presenter holds no track or stop list for this variantID, so both
        // must be loaded before the map opens.
        trilha = presenter.trilhas.first { it.variantID == horario.variantID }

        paradas = presenter.paradas.first { it.variantID == horario.variantID }.points

        val primeiraParada = LatLng(paradas.first().lat, paradas.first().lng)

        val ultimaParada = LatLng(paradas.last().lat, paradas.last().lng)

        // The bounds span only the first and last stops, so stops in between may fall outside the
        // first view.
        val builder = LatLngBounds.Builder()

        builder.include(primeiraParada)
        builder.include(ultimaParada)

        val bounds = builder.build()

        val point = android.graphics.Point()

        windowManager.defaultDisplay.getSize(point)

        // Fits those bounds into the screen width and a 250-pixel height with 30 pixels of
        // padding, then animates to zoom level 12.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, point.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12f))
        mMap.isMyLocationEnabled = true

        progressUpdate("Aguarde,<br>montando o mapa.")
        mMap.setInfoWindowAdapter(CustomInfoWindowGoogleMapAdapter(this))

        // Only bus markers (type 0) look up their address again; stop markers (type 1) keep their
        // stored text.
        mMap.setOnInfoWindowClickListener { marker ->
            if (marker.tag != null) {
                if ((marker.tag as InfoWindowData).type == 0)
                    retrieveAddress(marker)

            }
        }

        mMap.setOnMarkerClickListener { marker ->

            return@setOnMarkerClickListener if (marker.tag != null) {

                if ((marker.tag as InfoWindowData).type == 0)
                    retrieveAddress(marker)

                marker.showInfoWindow()

                true
            }
            else false
        }

        // Stops are added first, then the route and arrows, and the bus positions are requested
        // last.
        drawBusStopsOnMap()

        drawRoutesOnMap()

        drawDirectionsOnMap()

        locationShow()
    }

    private fun locationShow() {

        // onMapReady can call this before onResume has built the timer, hence the check.
        if (::countDownTimer.isInitialized)
            countDownTimer.cancel()

        for (ml in busMarkerList)
            ml.remove()
        busMarkerList.clear()

        launch(Dispatchers.Main) {

            withContext(Dispatchers.IO) {
                // The fetch runs on the IO dispatcher, and the code after it runs back on the main
                // thread, where markers may be added.
                presenter.retrievePositions().join()
            }

            // If no bus runs this variant, the progress dialog is closed and the timer is started
            // again, so the screen keeps polling.
            if (!presenter.positions.any { it.value == horario.variantID }) {
                progressHide()
                countDownTimer.start()
                return@launch
            }

            presenter.positions.forEach { ml ->
                if (ml.value == horario.variantID) {
                    val pontoLigado = LatLng(ml.lat, ml.lng)

                    // Each add copies the options as they are at that moment, so moving this one
                    // shared object gives each bus its own marker.
                    markerOptions.position(pontoLigado)

                    val infoWindowData = InfoWindowData()

                    infoWindowData.linha = "(" + ml.id + ") " + horario.signpost
                    infoWindowData.hora = horario.hour
                    // The coordinates are a placeholder until retrieveAddress replaces them with
                    // the street address.
                    infoWindowData.endereco = ml.lat.toString() + ", " + ml.lng + "    clique aqui"
                    infoWindowData.lat = ml.lat
                    infoWindowData.lng = ml.lng
                    infoWindowData.type = 0
                    infoWindowData.sentido = horario.direction

                    val marker = mMap.addMarker(markerOptions)

                    marker?.tag = infoWindowData

                    retrieveAddress(marker)

                    // The map shows one info window at a time, so with several buses only the
                    // window shown last stays open.
                    marker.showInfoWindow()

                    busMarkerList.add(marker)
                }
            }

            progressHide()

            countDownTimer.start()
        }
    }

    /**
     * Runs on the main dispatcher because markers may only be added on the UI thread.
     */
    private fun drawBusStopsOnMap() = launch(Dispatchers.Main) {

        busStopOptions = MarkerOptions()
        busStopOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop_11dp.asDrawable()!!))

        var dtHoraPrevista = Calendar.getInstance().get(Calendar.YEAR).toString() +"-"+
                (Calendar.getInstance().get(Calendar.MONTH)+1) + "-"+
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH) +" "+
                horario.hour+":00.000"

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR)

        val parse = sdf.parse(dtHoraPrevista)

        val timestampDate = parse.time

        paradas.forEach { stop ->

            val pontoLigado = LatLng(stop.lat, stop.lng)

            busStopOptions.position(pontoLigado)

            val infoWindowData = InfoWindowData()

            // Stops are tagged type 1, so taps on them show their name without a reverse geocode.
            infoWindowData.linha = stop.text.tlc()
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = stop.lat
            infoWindowData.lng = stop.lng
            infoWindowData.type = 1
            infoWindowData.endereco = ""

            val marker = mMap.addMarker(busStopOptions)

            marker?.tag = infoWindowData

            busStopMarkerList.add(marker!!)
        }
    }

    private fun drawDirectionsOnMap() {
        val decodedPath = PolyUtil.decode(trilha.path)

        val polylineOptions = PolylineOptions().addAll(decodedPath)

        val mo = MarkerOptions().icon(Core.getImageFromDrawable(R.drawable.ic_navigation_black_10dp.asDrawable()!!))

        // An arrow every fifth point, rotated towards the next point of the route
        var icDirection : Marker
        // For example, a path of 12 points gives i = 0, 5 and 10, with arrows at points 1, 6 and
        // 11. A path of 0 or 1 points gives none.
        for (i in 0 until polylineOptions.points.size - 1 step 5) {
            val from = polylineOptions.points[i]
            val to = polylineOptions.points[i + 1]

            // computeHeading gives degrees clockwise from north, the same sense as a marker's
            // rotation, so the arrow points along the route.
            val heading = SphericalUtil.computeHeading(from, to)

            mo.position(LatLng(to.latitude, to.longitude))
            mo.rotation(heading.toFloat())

            // Arrows carry no tag, so the marker click handler passes their clicks on.
            icDirection = mMap.addMarker(mo)
            busDirectionList.add(icDirection)
        }
    }

    private fun drawRoutesOnMap() {

        // This only empties the list: the old line must already be off the map (onStop removes it)
        // or a second copy is drawn.
        polylines.clear()

        val decodedPath = PolyUtil.decode(trilha.path)

        val polylineOptions = PolylineOptions().addAll(decodedPath)

        // Width is in screen pixels; the rounded end and square start make the two ends of the
        // route look different.
        polylineOptions.width(14f)

        polylineOptions.color(R.color.redTransparent.asColor())

        polylineOptions.endCap(RoundCap())

        polylineOptions.startCap(SquareCap())

        // An empty path draws nothing but still closes the progress dialog below.
        if (polylineOptions.points.isNotEmpty()) {
            val polyline = mMap.addPolyline(polylineOptions)

            polylines.add(polyline)
        }

        progressHide()
    }

    private fun retrieveAddress(marker: Marker, isOnMyLocation: Boolean = false) {
        val infoWindowData = marker.tag as InfoWindowData

        // A bare Location only carries the marker's coordinates to the reverse geocoder; the
        // provider name is just a label.
        val addrLoc = Location("visatefind")
        addrLoc.latitude = infoWindowData.lat
        addrLoc.longitude = infoWindowData.lng

        SmartLocation.with(this).geocoding().reverse(addrLoc) { _, results ->
            if (results != null && results.isNotEmpty()) {

                val address = results[0]

                val addressFragments = mutableListOf<String>()
                // maxAddressLineIndex is -1 when the address has no lines, so the range is empty
                // and the text becomes blank.
                for (i in 0..address.maxAddressLineIndex)
                    addressFragments.add(address.getAddressLine(i))

                if (isOnMyLocation)
                    infoWindowData.endereco = "ONDE ESTOU:\n" + addressFragments.joinToString("\n")
                else
                    infoWindowData.endereco = addressFragments.joinToString("\n")

                // Info windows are drawn as a snapshot, so the tag is set again and the window
                // shown again to display the new address.
                marker.tag = infoWindowData

                marker.showInfoWindow()
            }
        }
    }
}
