/*
 * Shows the live positions of buses on one schedule variant on a Google map, along with that
 * variant's stops, its route line and heading arrows along the route. onCreate decodes the
 * schedule from the intent and asks for the map. When the map is ready, onMapReady picks the track
 * and stops whose variantID matches the schedule, frames the camera and installs the click
 * handlers. It then draws stops, route and arrows, and makes the first call to locationShow.
 * locationShow fetches positions off the main thread, replaces the bus markers and restarts a
 * 10-second countdown whose finish calls locationShow again, which gives a polling loop that
 * onPause stops. The popup menu flips the visibility and map-type flags, and setupMap applies them
 * to the map and to the bus icon.
 */
package br.com.garnovio.japassou.empresas.vimsa

import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.PopupMenu
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.vimsa.mvp.HorariosPresenter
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
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import kotlinx.android.synthetic.main.activity_location.*
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Registered as the map's ready callback through getMapAsync, so onMapReady is where all map
 * drawing starts.
 */
class VimsaFindActivity : BaseViewActivity(), OnMapReadyCallback {

    /**
     * A single options object is reused for every stop; only its position changes before each
     * addMarker call.
     */
    private lateinit var busStopOptions: MarkerOptions
    /**
     * Rebuilt on each onResume; locationShow checks isInitialized before cancelling it.
     */
    lateinit var countDownTimer: CountDownTimer
    /**
     * Set by onPause and consumed by the next onResume, which triggers an immediate refresh; on
     * the first resume it is false, so the first refresh comes from onMapReady.
     */
    var itWasPaused = false
    private lateinit var mMap: GoogleMap
    /**
     * Template for bus markers: setupMap sets its icon to match the map type, and locationShow
     * sets its position per vehicle.
     */
    private lateinit var markerOptions: MarkerOptions
    /**
     * The normal, satellite, hybrid and terrain flags form one group; every map-type menu item
     * sets exactly one of them true.
     */
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    var showTraffic = false
    private var trilha = Track()
    /**
     * Stops of the current variant, filled in onMapReady; the first and last entries frame the
     * initial camera.
     */
    private var paradas: List<Point> = mutableListOf()
    private var presenter: HorariosPresenter = HorariosPresenter()
    var horario = Schedule()
    var showMapNormal = true
    var showBusStop = true
    var showDirection = true
    /**
     * Route lines on the map; removed in onStop and on back, then cleared and redrawn by
     * drawRoutesOnMap.
     */
    var polylines: MutableList<Polyline> = mutableListOf()
    private var busStopMarkerList: MutableList<Marker> = mutableListOf()
    /**
     * Vehicle markers of the latest refresh; all are removed and the list is cleared at the start
     * of each locationShow.
     */
    var busMarkerList: MutableList<Marker> = mutableListOf()
    var busDirectionList: MutableList<Marker> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.location_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // Replaces the default presenter with the current company's one; the cast throws if that
        // presenter is not a HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = getString(R.string.google_maps_direction_key)
        // The schedule arrives as JSON in the "h" extra; a missing extra or an empty string both
        // end in a NullPointerException from !!.
        val horarioJson: String = intent.getStringExtra("h")!!
        horario = (if (horarioJson == "") null else json.decodeFromString<Schedule?>(horarioJson))!!
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Ticks every 10 ms and shows elapsed time: with 3,000 ms left of a 10,000 ms span, the
        // bar reads 7000 of the max 10000 set in initViews.
        countDownTimer = object : CountDownTimer(10.sec(), 10L) {
            override fun onTick(millisUntilFinished: Long) {
                location_progress.progress = (10.sec() - millisUntilFinished).toInt()
            }

            // Each finish triggers a refresh, and locationShow starts this timer again once
            // positions arrive. Any exception is caught and dropped, and the bar is reset only
            // when locationShow returns normally.
            override fun onFinish() {
                try {
                    locationShow()
                    location_progress.progress = 0
                } catch (e: Exception) {
                }
            }
        }
        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    override fun onPause() {
        // Stops polling and any pending reverse geocoding so that no callbacks touch markers while
        // the screen is paused.
        countDownTimer.cancel()
        itWasPaused = true
        SmartLocation.with(this).geocoding().stop()
        super.onPause()
    }

    override fun onStop() {
        // Takes the route off the map; the list keeps its references until drawRoutesOnMap clears
        // it.
        polylines.forEach {
            it.remove()
        }
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Routes were taken off the map in onStop, so they are drawn again on return.
        if (::mMap.isInitialized) {
            drawRoutesOnMap()
        }
    }

    override fun onBackPressed() {
        polylines.forEach {
            it.remove()
        }
        super.onBackPressed()
    }

    fun initViews() {
        location_itinerario_info.text = "${app.currentCompany.name.tuc()}\n${presenter.linha.text.tuc()}"
        location_itinerario_info.show()
        location_btn_options.show()
        location_progress.show()
        location_progress.max = 10000
        location_btn_negativate.hide()
        location_btn_share_cancel.hide()
        location_info_container.hide()
        // The progress overlay stays up until drawRoutesOnMap or locationShow hides it.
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

        // A single popup is built once; its item states persist between openings and hold the
        // checkmarks in sync with the flags.
        val popup = PopupMenu(this, location_btn_options)
        popup.menuInflater.inflate(R.menu.vimsa_find_menu, popup.menu)

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.vimsa_action_busstop -> {
                    // Only toggles visibility of markers already drawn; nothing is redrawn.
                    showBusStop = !showBusStop
                    it.isChecked = showBusStop
                    busStopMarkerList.forEach { m ->
                        m.isVisible = showBusStop
                    }
                }

                R.id.vimsa_action_direction -> {
                    showDirection = !showDirection
                    it.isChecked = showDirection
                    busDirectionList.forEach { m ->
                        m.isVisible = showDirection
                    }
                }

                // setupMap reapplies every map setting, including the new traffic flag.
                R.id.vimsa_action_traffic -> {
                    showTraffic = !showTraffic
                    it.isChecked = showTraffic
                    setupMap()
                }

                // Same pattern for all four types: set one flag and clear the others, sync the
                // checkmarks, then setupMap changes the map type and bus icon, and locationShow
                // redraws the buses so they pick up the new icon.
                R.id.vimsa_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapTerrain = false
                    it.isChecked = showMapNormal
                    popup.menu.findItem(R.id.vimsa_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.vimsa_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.vimsa_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()

                    setupMap()
                    locationShow()
                }

                R.id.vimsa_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    showMapHybrid = false
                    showMapTerrain = false
                    it.isChecked = showMapSatelite
                    popup.menu.findItem(R.id.vimsa_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.vimsa_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.vimsa_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()

                    setupMap()
                    locationShow()
                }

                R.id.vimsa_action_hybrid -> {
                    showMapHybrid = true
                    showMapSatelite = false
                    showMapNormal = false
                    showMapTerrain = false
                    it.isChecked = showMapHybrid
                    popup.menu.findItem(R.id.vimsa_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.vimsa_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.vimsa_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()

                    setupMap()
                    locationShow()
                }

                R.id.vimsa_action_terrain -> {
                    showMapTerrain = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapNormal = false
                    it.isChecked = showMapTerrain
                    popup.menu.findItem(R.id.vimsa_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.vimsa_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.vimsa_action_normal).isChecked = showMapNormal
                    popup.menu.close()

                    setupMap()
                    locationShow()
                }
            }
            // Reopens the menu after any item, so several options can be changed in a row.
            popup.show()
            true
        }

        location_btn_options.setOnClickListener {
            popup.show()
        }
    }

    /**
     * Needs both mMap and markerOptions, which onMapReady sets before its first call here;
     * afterwards it is called again from the menu.
     */
    private fun setupMap() {
        mMap.isBuildingsEnabled = false
        mMap.isIndoorEnabled = false
        mMap.isTrafficEnabled = showTraffic
        //mapa
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isZoomGesturesEnabled = true
        mMap.uiSettings.isTiltGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = true

        // The bus icon is black on the normal and terrain maps and yellow on the satellite and
        // hybrid ones.
        if (showMapNormal) {
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        } else if (showMapSatelite) {
            mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        } else if (showMapHybrid) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        } else if (showMapTerrain) {
            mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Clears any earlier overlays before this screen draws its own.
        mMap.clear()
        // Reserves 56 dp at the top of the map for controls and camera framing.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        markerOptions = MarkerOptions()
        setupMap()


        // first throws NoSuchElementException when no track or stop list matches the schedule's
        // variantID.
        trilha = presenter.trilhas.first { it.variantID == horario.variantID }
        paradas = presenter.paradas.first { it.variantID == horario.variantID }.points

        //Limites do mapa
        val southwest = LatLng(paradas.first().lat, paradas.first().lng)
        val northeast = LatLng(paradas.last().lat, paradas.last().lng)
        val bounds = LatLngBounds.Builder()
                .include(southwest)
                .include(northeast)
                .build()

        val displaySize = android.graphics.Point()
        windowManager.defaultDisplay.getSize(displaySize)
        // Fits the bounds into a box as wide as the display and 250 px high with 30 px padding;
        // the animated zoom to 12 then keeps that center and replaces the fitted zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, displaySize.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12F))

        // The Maps SDK needs location permission to be granted at this point.
        mMap.isMyLocationEnabled = true

        progressUpdate("Aguarde,<br>montando o mapa.")

        val customInfoWindow = CustomInfoWindowGoogleMapAdapter(this)
        mMap.setInfoWindowAdapter(customInfoWindow)
        // Only bus markers (type 0) re-run reverse geocoding when their window is tapped; stop
        // markers are type 1 and do nothing.
        mMap.setOnInfoWindowClickListener {
            if (it.tag != null) {
                when ((it.tag as InfoWindowData).type) {
                    0 -> {
                        retrieveAddress(it)
                    }
                }
            }
        }

        // Tagged markers consume the click by returning true, which skips the default camera move.
        // Untagged ones, the direction arrows, return false and keep the default behavior.
        mMap.setOnMarkerClickListener {
            if (it.tag != null) {
                when ((it.tag as InfoWindowData).type) {
                    0 -> {
                        retrieveAddress(it)
                    }
                }
                it.showInfoWindow()
                return@setOnMarkerClickListener true
            }
            return@setOnMarkerClickListener false

        }
        // Draws the static layers first; locationShow then adds the buses and starts the polling
        // loop.
        drawBusStopsOnMap()
        drawRoutesOnMap()
        drawDirectionsOnMap()
        locationShow()
    }

    private fun locationShow() {
        // Cancelling first stops a timer-driven refresh from overlapping this one.
        if (::countDownTimer.isInitialized)
            countDownTimer.cancel()
        busMarkerList.forEach {
            it.remove()
        }
        busMarkerList.clear()
        // Runs on the main thread and suspends while positions load on IO; join waits for the
        // presenter's fetch to finish before positions is read.
        launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                presenter.retrievePositions().join()
            }

            // No vehicle on this variant: hide the progress overlay and poll again later, leaving
            // no bus markers.
            if (!presenter.positions.any { it.value == horario.variantID }) {
                progressHide()
                countDownTimer.start()
                return@launch
            }

            // A position belongs to this schedule when its value equals the variantID; each match
            // gets its own marker.
            presenter.positions.forEach {
                if (it.value == horario.variantID) {
                    val position = LatLng(it.lat, it.lng)
                    markerOptions.position(position)
                    val infoWindowData = InfoWindowData()
                    infoWindowData.linha = "(${it.id}) ${horario.signpost}"
                    infoWindowData.hora = horario.hour
                    // Raw coordinates are shown until reverse geocoding replaces this text.
                    infoWindowData.endereco = "${it.lat}, ${it.lng}    clique aqui"
                    infoWindowData.lat = it.lat
                    infoWindowData.lng = it.lng
                    infoWindowData.type = 0
                    infoWindowData.sentido = horario.direction
                    val marker = mMap.addMarker(markerOptions)
                    marker?.tag = infoWindowData
                    retrieveAddress(marker)
                    // The Maps SDK shows one info window at a time, so with several buses the last
                    // one drawn keeps its window open.
                    marker.showInfoWindow()

                    busMarkerList.add(marker)
                }
            }
            progressHide()
            countDownTimer.start()
        }
    }

    /**
     * Runs as a main-thread coroutine and returns its Job; the stops come from paradas, set
     * earlier in onMapReady.
     */
    private fun drawBusStopsOnMap() = launch(Dispatchers.Main) {
        busStopOptions = MarkerOptions()
        busStopOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop_11dp.asDrawable()!!))

        val time = "${Calendar.getInstance().get(Calendar.YEAR)}" +
                "-${Calendar.getInstance().get(Calendar.MONTH) + 1}" +
                "-${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)} ${horario.hour}:00.000"
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR)
        val date = sdf.parse(time)
        val dateMillis = date.time

        // One marker per stop, tagged type 1 so that clicks only show the window and do not
        // geocode.
        paradas.forEach { parada ->
            val position = LatLng(parada.lat, parada.lng)
            busStopOptions.position(position)
            val infoWindowData = InfoWindowData()
            infoWindowData.linha = parada.text.tlc()
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = parada.lat
            infoWindowData.lng = parada.lng
            infoWindowData.type = 1
            infoWindowData.endereco = ""
            val marker = mMap.addMarker(busStopOptions)
            marker?.tag = infoWindowData
            busStopMarkerList.add(marker!!)
        }

    }

    private fun drawDirectionsOnMap() {
        // Decodes the track's encoded polyline string into a list of LatLng points.
        val decodePath = PolyUtil.decode(trilha.path)
        val directions = PolylineOptions()
        directions.addAll(decodePath)
        val markerTik = MarkerOptions()
        markerTik.icon(Core.getImageFromDrawable(R.drawable.ic_navigation_black_10dp.asDrawable()!!))

        // Every fifth index i up to size-2 gets an arrow at point i+1, rotated by the heading from
        // i to i+1; with 12 points, arrows land at points 1, 6 and 11. The size-2 bound keeps i+1
        // in range, and a path with fewer than two points draws nothing.
        for (i in 0..directions.points.size - 2 step 5) {
            val src = directions.points[i]
            val dest = directions.points[i + 1]
            val angle = SphericalUtil.computeHeading(src, dest)
            markerTik.position(LatLng(dest.latitude, dest.longitude))
            markerTik.rotation(angle.toFloat())
            val newMark = mMap.addMarker(markerTik)
            busDirectionList.add(newMark)
        }
    }

    private fun drawRoutesOnMap() {
        // Drops references only; the old lines were already taken off the map in onStop.
        polylines.clear()
        val decodePath = PolyUtil.decode(trilha.path)
        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(decodePath)
        polylineOptions.width(14F)
        polylineOptions.color(R.color.redTransparent.asColor())
        polylineOptions.endCap(RoundCap())
        polylineOptions.startCap(SquareCap())

        // An empty decoded path adds no line, but the progress overlay is still hidden.
        if (!polylineOptions.points.isEmpty()) {
            val mPolyLine = mMap.addPolyline(polylineOptions)
            polylines.add(mPolyLine)
        }
        progressHide()
    }

    /**
     * Reverse geocodes the coordinates in the marker's tag. On a result, it writes the joined
     * address lines into the tag, optionally with a prefix, and reopens the window so the adapter
     * renders the new text. With no result, the tag keeps its previous text.
     */
    private fun retrieveAddress(marker: Marker, withPrefix: Boolean = false) {
        val infoWindowData = marker.tag as InfoWindowData
        val location = Location("vimsafind")
        location.latitude =  infoWindowData.lat
        location.longitude =  infoWindowData.lng

        SmartLocation.with(this)
                .geocoding().reverse(location, object : OnReverseGeocodingListener {
                    override fun onAddressResolved(original: Location?, results: List<Address>?) {
                        if (!results.isNullOrEmpty()) {
                            val returnedAddress = results[0]
                            val strAdd = mutableListOf<String>()
                            // maxAddressLineIndex is inclusive and is -1 when there are no lines,
                            // which gives an empty range and an empty address.
                            for (i in 0..returnedAddress.maxAddressLineIndex) {
                                strAdd.add(returnedAddress.getAddressLine(i))

                            }
                            if(withPrefix){
                                infoWindowData.endereco = "ONDE ESTOU:\n" + strAdd.joinToString(separator = "\n")
                            } else {
                                infoWindowData.endereco = strAdd.joinToString(separator = "\n")
                            }

                            // Reassigning the tag and calling showInfoWindow again makes the open
                            // window redraw with the new address.
                            marker.tag = infoWindowData
                            marker.showInfoWindow()
                        }
                    }
                })

    }


}
