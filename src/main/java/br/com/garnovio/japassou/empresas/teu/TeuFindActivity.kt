/*
 * Shows a map that tracks the buses of one scheduled line against a single stop and refreshes them
 * on a ten-second countdown. onCreate decodes the Schedule from the "h" extra and requests the
 * map. onMapReady configures the map, records the stop's location, draws the itinerary and runs
 * the first locationShow. locationShow fetches predictions and car positions through the
 * presenter, redraws the bus and stop markers, then restarts the countdown, whose onFinish calls
 * locationShow again. A marker tap stores that marker's data in choosed and fills the info panel;
 * a map tap clears the selection. onPause cancels the countdown and onResume rebuilds it.
 */
package br.com.garnovio.japassou.empresas.teu

import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDateString
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.maps.model.SquareCap

import io.nlopez.smartlocation.SmartLocation

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_teu_find.*
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class TeuFindActivity : BaseViewActivity(), OnMapReadyCallback {

    /**
     * This placeholder is replaced in onCreate by the current company's presenter, which supplies
     * stop, predictions, cars and itineraries.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()
    /**
     * Assigned only in onMapReady, so setupMap and locationShow must not run before it; onRestart
     * checks isInitialized for that reason.
     */
    private lateinit var mMap: GoogleMap
    var horario = Schedule()
    /**
     * Rebuilt on every onResume but started only by locationShow, which forms the refresh loop
     * with onFinish.
     */
    lateinit var countDownTimer: CountDownTimer
    /**
     * The menu always sets this flag and showMapSatelite together as opposites; both choose the
     * map type and the marker icon colours.
     */
    var showMapNormal = true
    var showMapSatelite = false
    var showTraffic = false
    /**
     * Set by onPause and consumed by onResume to trigger one refresh; while true, locationShow
     * does not restart the countdown.
     */
    var itWasPaused = false
    /**
     * True after a tagged marker tap, which stops locationShow from restarting the countdown; a
     * map tap or onFinish clears it.
     */
    var wasChoosed = false
    /**
     * Holds the result for the last car processed, and the stop marker reuses it; with no cars it
     * keeps the previous run's value.
     */
    var aindaDa = true
    /**
     * Distance in metres from the last car processed to the stop, also shown on the stop marker.
     */
    var distanceTo = 0f
    lateinit var carLocation: Location
    lateinit var busstopLocation: Location
    /**
     * Reused for every bus marker, then replaced with fresh options for the stop marker, so
     * position and icon are always set again before each addMarker.
     */
    private lateinit var markerOptions: MarkerOptions
    private lateinit var busStopOptions: MarkerOptions


    /**
     * Data of the tapped marker; its servico is matched against each car's value to highlight that
     * bus.
     */
    var choosed = InfoWindowData()
    var polylines = mutableListOf<Polyline>()
    private var busStopMarkerList = mutableListOf<Marker>()
    /**
     * Holds the bus markers and the stop marker, so clearing it at each refresh replaces both.
     */
    var busMarkerList = mutableListOf<Marker>()
    var busDirectionList = mutableListOf<Marker>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teu_find)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.teufind_map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // The key must be set before drawRoutesOnMap asks for itineraries.
        presenter = app.currentCompany.pres() as HorariosPresenter
        val key = getString(R.string.google_maps_direction_key)
        presenter.setKey(key)

        // The extra must be present, because the !! throws otherwise; it carries the Schedule as
        // JSON for the shared json decoder.
        val extra = intent.getStringExtra("h")!!
        horario = (if (extra == "") null else json.decodeFromString<Schedule?>(extra))!!

        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the bus positions every 10 seconds
        countDownTimer = object : CountDownTimer(10.sec(), 10) {
            // Fires about every 10 ms; progress is the elapsed time, the total minus what remains,
            // against the max set in initViews.
            override fun onTick(millisUntilFinished: Long) {
                val progr = teufind_progress
                progr.progress = (10.sec() - millisUntilFinished).toInt()
            }

            // Clearing wasChoosed lets this locationShow restart the countdown, so a selection
            // lasts only until the running countdown ends.
            override fun onFinish() {
                try {
                    wasChoosed = false
                    locationShow()
                    teufind_progress.progress = 0
                } catch (_: Exception) {
                }
            }
        }

        // Refreshes only after a pause; on first start the refresh comes from onMapReady instead.
        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    override fun onPause() {
        // Cancelling first keeps onFinish from refreshing while the activity is in the background.
        countDownTimer.cancel()
        itWasPaused = true
        SmartLocation.with(this).geocoding().stop()
        super.onPause()
    }

    fun initViews() {
        teufind_service.text = "Linha ${horario.lineID}"
        teufind_line.text = horario.signpost

        teufind_progress.show()
        // Matches the millisecond range that onTick writes into progress.
        teufind_progress.max = 10000

        progressShow("Aguardando mapa ficar pronto...")
    }


    private fun initListeners() {
        teufind_btn_back.setOnClickListener {
            finish()
        }

        teufind_btn_info_toggle.setOnClickListener {
            if (teufind_info_container.isShown) {
                teufind_info_container.hide()
                teufind_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                teufind_info_container.show()
                teufind_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }

        }


        val popmenu = PopupMenu(this@TeuFindActivity, teufind_btn_options)
        popmenu.menuInflater.inflate(R.menu.teu_find_menu, popmenu.menu)
        popmenu.setOnMenuItemClickListener {
            when (it.itemId) {
                // Normal and satellite exclude each other; setupMap switches the map type, and
                // locationShow redraws markers in the colour that suits it.
                R.id.teu_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    it.isChecked = showMapNormal
                    popmenu.menu.findItem(R.id.teu_action_satelite).isChecked = showMapSatelite
                    popmenu.menu.close()
                    setupMap()
                    locationShow()
                }

                R.id.teu_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    it.isChecked = showMapSatelite
                    popmenu.menu.findItem(R.id.teu_action_normal).isChecked = showMapNormal
                    popmenu.menu.close()
                    setupMap()
                    locationShow()
                }

                // Traffic only toggles a map layer, so the markers are not redrawn.
                R.id.teu_action_traffic -> {
                    showTraffic = !showTraffic
                    it.isChecked = showTraffic
                    setupMap()
                }
            }
            true
        }

        teufind_btn_options.setOnClickListener {
            popmenu.show()
        }
    }


    /**
     * Polylines are removed here and redrawn by onRestart through drawRoutesOnMap.
     */
    override fun onStop() {
        for (p in polylines) p.remove()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Redraws the route that onStop removed.
        if (::mMap.isInitialized) drawRoutesOnMap()
    }

    override fun onBackPressed() {
        for (p in polylines) p.remove()
        super.onBackPressed()
    }

    /**
     * Re-run after each menu change to apply the traffic and map-type flags. Enabling my-location
     * requires location permission, or the Maps SDK throws a SecurityException.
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
        mMap.isMyLocationEnabled = true

        // If both flags were false, the map type would stay unchanged.
        when {
            showMapNormal -> mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            showMapSatelite -> mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.clear()

        // Keeps controls and the camera centre out of the top 56 dp and bottom 80 dp of the map.
        mMap.setPadding(0, 56.dpToPx(), 0, 80.dpToPx())

        markerOptions = MarkerOptions()

        setupMap()


        val location = LatLng(presenter.proxima.lat, presenter.proxima.lng)
        val display = Point()
        windowManager.defaultDisplay.getSize(display)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12f))
        progressUpdate("Aguarde,<br>montando o mapa.")

        // Clears the selection so the next refresh draws no highlighted marker and restarts the
        // countdown.
        mMap.setOnMapClickListener {
            choosed = InfoWindowData()
            wasChoosed = false
            locationShow()
        }

        // Returning true consumes the tap and skips the default info window and camera move;
        // untagged markers keep the default behaviour.
        mMap.setOnMarkerClickListener { marker ->
            if (marker.tag != null) {
                val info = marker.tag as InfoWindowData
                choosed = info
                wasChoosed = true

                updateUI(info)
                locationShow()
                return@setOnMarkerClickListener true
            } else {
                return@setOnMarkerClickListener false
            }
        }



        // Fixed reference point for every car's distance in locationShow.
        val loc = Location("busstoplocation")
        loc.latitude = presenter.proxima.lat
        loc.longitude = presenter.proxima.lng
        busstopLocation = loc


        drawRoutesOnMap()

        locationShow()

    }

    /**
     * Runs as a coroutine: it refreshes the data first and only then swaps the markers, so old
     * markers stay visible while the fetch runs.
     */
    private fun locationShow() = launch {
        try {

            presenter.refreshPrevisoes()
            presenter.retrieveCars()

            for (m in busMarkerList) m.remove()
            busMarkerList.clear()

            // The prediction for this schedule's info supplies the minutes, and only cars with the
            // same value are drawn.
            val proxima = presenter.horarios.find { it.info == horario.info }
            val list = presenter.cars.filter { it.value == horario.info }

            var hour = "JÁ PASSOU"

            for (i in list) {
                hour = "JÁ PASSOU"

                val location = LatLng(i.lat, i.lng)
                markerOptions.position(location)


                val loc = Location("carlocation")
                loc.latitude = i.lat
                loc.longitude = i.lng
                carLocation = loc


                distanceTo = carLocation.distanceTo(busstopLocation)

                // Within 10 m, or with no prediction, the bus counts as passed. Example: a car
                // 2500 m away with hour 5 shows "≈5min" and 2.5 km; a car 8 m away shows "JÁ
                // PASSOU".
                aindaDa = proxima != null && distanceTo > 10

                val bdata = InfoWindowData()
                bdata.linha = horario.signpost
                if (aindaDa) hour = "≈${proxima?.hour}min"
                bdata.hora = hour
                bdata.endereco = "${i.lat}, ${i.lng}"
                bdata.servico = i.value
                bdata.lat = i.lat
                bdata.lng = i.lng
                bdata.type = 0
                bdata.sentido = ""
                bdata.distance = distanceTo / 1000.0


                // A matching bus gets the selected icon and refreshes the info panel on every
                // cycle.
                val boo = choosed.servico.contains(i.value)

                val bitmap = when {
                    boo && showMapNormal -> Core.getImageFromDrawable(R.drawable.ic_bus_location_black_selected_24dp.asDrawable()!!)
                    boo && showMapSatelite -> Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_selected_24dp.asDrawable()!!)
                    showMapNormal -> Core.getImageFromDrawable(R.drawable.ic_bus_location_black_32dp.asDrawable()!!)
                    else -> Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_32dp.asDrawable()!!)
                }

                markerOptions.icon(bitmap)

                if (boo) updateUI(bdata)

                val marker1 = mMap.addMarker(markerOptions)
                marker1?.tag = bdata

                busMarkerList.add(marker1!!)
            }


            // Stop data is given a servico starting with "PDA" below, so a tapped stop is
            // recognised here.
            val isPDA = choosed.servico.contains("PDA")

            markerOptions = MarkerOptions()
            val bitmap = when {
                isPDA -> Core.getImageFromDrawable(R.drawable.ic_bus_stop1_selected_12dp.asDrawable()!!)
                else -> Core.getImageFromDrawable(R.drawable.ic_bus_stop1_12dp.asDrawable()!!)
            }
            markerOptions.icon(bitmap)


            val loc2 = LatLng(presenter.proxima.lat, presenter.proxima.lng)
            markerOptions.position(loc2)

            val bdata = InfoWindowData()
            bdata.linha = presenter.proxima.text.tlc()
            // This uses aindaDa and distanceTo from the last car in the loop, not the closest car.
            bdata.hora = if (aindaDa) "≈${proxima?.hour}min" else hour
            bdata.sentido = ""
            bdata.endereco = "${presenter.proxima.lat}, ${presenter.proxima.lng}"
            bdata.servico = "PDA. ${presenter.proxima.value}"
            bdata.lat = presenter.proxima.lat
            bdata.lng = presenter.proxima.lng
            bdata.type = 1
            bdata.distance = distanceTo / 1000.0

            if (isPDA) updateUI(bdata)
            // Shows when the data was last refreshed.
            teufind_timeout.text = Calendar.getInstance().timeInMillis.asDateString("dd/MM/yyyy HH:mm:ss")


            val marker1 = mMap.addMarker(markerOptions)
            marker1?.tag = bdata

            busMarkerList.add(marker1!!)


        } catch (e: Exception) {
            // Errors are only recorded, and the spinner and countdown below still run, so the loop
            // goes on.
            App().crashlytics.recordException(e)
        }
        progressHide()

        if (!wasChoosed && !itWasPaused) {
            countDownTimer.cancel()
            countDownTimer.start()
        }

    }

    /**
     * Type 0 is a bus and 1 is the stop; the distance is in km with two decimals, for example 2.5
     * becomes "2.50km". It also starts the reverse geocoding for the address line.
     */
    private fun updateUI(info: InfoWindowData) {
        if (info.type == 0) {
            teufind_icon.setImageResource(R.drawable.ic_bus_white_24dp)
            teufind_hour.text = "previsão: ${info.hora}\ndistância da parada: ≈${"%.02f".format(info.distance)}km"
        } else {
            teufind_icon.setImageResource(R.drawable.ic_busstop_white_24dp)
            teufind_hour.text = "previsão: ${info.hora}\ndistância do ônibus: ≈${"%.02f".format(info.distance)}km"
        }

        teufind_service.text = info.servico
        teufind_line.text = info.linha

        retrieveAddress(info)
    }

    /**
     * Clears the list without removing polylines, since onStop or onBackPressed removed them
     * already. Only the first itinerary is drawn.
     */
    private fun drawRoutesOnMap() = launch {
        polylines.clear()
        presenter.retrieveItinerariosAsync(horario) {

            if (presenter.itinerarios.isEmpty()) {
                progressHide()
                return@retrieveItinerariosAsync
            }

            var points = MutableList(0) { LatLng(0.0, 0.0) }

            for (r in presenter.itinerarios[0].points) {
                points.add(LatLng(r.lat, r.lng))
            }

            val option = PolylineOptions()
            option.addAll(points)
            option.width(14f)
            option.color(R.color.redTransparent.asColor())
            option.endCap(RoundCap())
            option.startCap(SquareCap())

            // An itinerary without points adds no polyline.
            if (option.points.isNotEmpty()) {
                val polyline = mMap.addPolyline(option)
                polylines.add(polyline)
            }
            progressHide()

        }
    }

    /**
     * Reverse-geocodes the marker's coordinates and joins all lines of the first address; with no
     * result, the previous address text stays.
     */
    private fun retrieveAddress(info: InfoWindowData) {
        val location = Location("teufind")
        location.latitude = info.lat
        location.longitude = info.lng
        SmartLocation.with(this)
                .geocoding()
                .reverse(location) { location1, list ->

                    if (!list.isNullOrEmpty()) {
                        val address = list[0]
                        val addressFragments = mutableListOf<String>()
                        for (i in 0..address.maxAddressLineIndex) {
                            addressFragments.add(address.getAddressLine(i))
                        }
                        teufind_address.text = "ONDE ESTOU (${info.lat}, ${info.lng}):\n" + addressFragments.joinToString("\n")
                    }


                }
    }

}
