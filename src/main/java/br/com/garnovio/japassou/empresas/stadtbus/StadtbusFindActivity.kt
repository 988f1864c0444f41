/*
 * Shows one schedule variant on a Google map: its route line, its stops, arrows along the route,
 * and live bus positions that refresh every ten seconds. onCreate decodes the Schedule passed as
 * JSON in the "h" extra and takes the presenter from the current company. onMapReady picks the
 * track and stop list whose variantID matches that schedule, then draws everything. locationShow
 * replaces the bus markers with freshly fetched positions and restarts a countdown timer whose
 * onFinish calls locationShow again, which forms the refresh loop. onPause breaks the loop and
 * onResume restarts it; onStop and onStart remove and redraw the route line. Markers carry
 * InfoWindowData tags, and type 0 bus markers get reverse-geocoded addresses.
 */
package br.com.garnovio.japassou.empresas.stadtbus

import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.stadtbus.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.hide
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class StadtbusFindActivity : BaseViewActivity(), OnMapReadyCallback {

    /**
     * The menu handlers keep just one of the four map-type flags true. setupMap tests them in the
     * order normal, satellite, hybrid, terrain.
     */
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    var showTraffic    = false

    /**
     * Created in drawBusStopsOnMap and reused for every stop. Only its position changes between
     * addMarker calls.
     */
    private lateinit var busStopOptions: MarkerOptions
    /**
     * Both start empty and are replaced in onMapReady by the presenter entries whose variantID
     * equals horario.variantID.
     */
    private var trilha = Track()
    private var paradas: List<Point> = emptyList()
    /**
     * This default is replaced in onCreate by the current company's presenter.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()

    private lateinit var mMap: GoogleMap
    var horario: Schedule = Schedule()
    var showMapNormal = true
    var showBusStop = true
    var showDirection = true
    /**
     * Holds the route polylines so that onStop and onBackPressed can remove them from the map.
     * drawRoutesOnMap empties the list before adding a new line.
     */
    var polylines: MutableList<Polyline> = mutableListOf()
    private var busStopMarkerList: MutableList<Marker> = mutableListOf()

    /**
     * A new timer is built in every onResume, and locationShow starts it after each fetch.
     */
    lateinit var countDownTimer: CountDownTimer
    /**
     * Shared template for bus markers. setupMap sets its icon for the current map type and
     * locationShow moves its position for each bus, so it must exist before setupMap first runs in
     * onMapReady.
     */
    private lateinit var markerOptions: MarkerOptions
    var busMarkerList: MutableList<Marker> = mutableListOf()
    /**
     * Set in onPause and cleared in onResume. While it is true, a fetch that finishes does not
     * restart the timer.
     */
    var itWasPaused: Boolean = false

    /**
     * Holds the arrow markers from drawDirectionsOnMap so that the menu can show or hide them
     * together.
     */
    var busDirectionList: MutableList<Marker> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        (supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment).getMapAsync(this)

        // The cast throws ClassCastException when the company's presenter is not a
        // HorariosPresenter. The key must be set before any presenter call that uses it.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = getString(R.string.google_maps_direction_key)
        // A missing extra fails at the first !!. An empty string becomes null and fails at the
        // second !!, so onCreate needs a non-empty JSON Schedule.
        val h = intent.getStringExtra("h")!!
        horario = (if (h == "") null else json.decodeFromString<Schedule?>(h))!!

        // initViews reads presenter.linha, so the presenter has to be assigned first.
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // The timer ticks every 10 ms for 10.sec(). Each tick sets the bar to the elapsed part,
        // which is drawn against the max of 10000 set in initViews.
        countDownTimer = object : CountDownTimer(10.sec(), 10) {
            override fun onTick(millisUntilFinished: Long) {
                val progress = 10.sec() - millisUntilFinished
                findViewById<ProgressBar>(R.id.location_progress).progress = progress.toInt()
            }

            // This is the next step of the refresh loop. locationShow starts this timer again once
            // its fetch ends, so refreshes repeat until onPause cancels the timer.
            override fun onFinish() {
                try {
                    locationShow()
                    findViewById<ProgressBar>(R.id.location_progress).progress = 0
                } catch (e: Exception) {
                    // falhas ao atualizar são ignoradas
                }
            }
        }

        // On the first resume after onCreate the flag is false, so the first fetch waits for
        // onMapReady. After a pause, positions are fetched at once, and that fetch starts the new
        // timer.
        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    override fun onPause() {
        // Any reverse-geocoding still pending is stopped as well, so its callbacks do not update
        // markers while the activity is paused.
        countDownTimer.cancel()
        itWasPaused = true
        SmartLocation.with(this).geocoding().stop()
        super.onPause()
    }

    fun initViews() {
        findViewById<TextView>(R.id.location_itinerario_info)
                .text = "${app.currentCompany.name.tuc()}\n${presenter.linha.text.tuc()}"
        findViewById<TextView>(R.id.location_itinerario_info).show()
        findViewById<ImageView>(R.id.location_btn_options).show()
        findViewById<ProgressBar>(R.id.location_progress).show()
        findViewById<ProgressBar>(R.id.location_progress).max = 10000
        findViewById<ImageView>(R.id.location_btn_negativate).hide()
        findViewById<ImageView>(R.id.location_btn_share_cancel).hide()
        findViewById<LinearLayout>(R.id.location_info_container).hide()
        // The message stays up until progressHide runs, which happens in drawRoutesOnMap and at
        // the end of locationShow.
        progressShow("Aguardando mapa ficar pronto...")
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.location_btn_back)
                .setOnClickListener {
                    finish()
                }

        findViewById<ImageView>(R.id.location_btn_info_toggle)
                .setOnClickListener {
                    if (findViewById<TextView>(R.id.location_itinerario_info).isShown) {
                        findViewById<TextView>(R.id.location_itinerario_info).hide()
                        findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_up_white_24dp)
                    } else {
                        findViewById<TextView>(R.id.location_itinerario_info).show()
                        findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_down_white_24dp)
                    }
                }

        // One popup is built and reused. The show call at the end of the item listener reopens it
        // after every choice, so several options can be changed in one visit.
        val popup = PopupMenu(this, findViewById<ImageView>(R.id.location_btn_options))
        popup.menuInflater.inflate(R.menu.stadtbus_find_menu, popup.menu)

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                // The stop toggle only flips visibility on existing markers, so no redraw or fetch
                // is needed.
                R.id.stadtbus_action_busstop -> {
                    showBusStop = !showBusStop
                    it.isChecked = showBusStop
                    for (bs in busStopMarkerList) bs.isVisible = showBusStop
                }
                R.id.stadtbus_action_direction -> {
                    showDirection = !showDirection
                    it.isChecked = showDirection
                    for (b in busDirectionList) b.isVisible = showDirection
                }
                // Each map-type choice clears the other three flags and their checkmarks. setupMap
                // then swaps the map type and the bus icon. locationShow rebuilds the bus markers,
                // because markers that already exist keep their old icon.
                R.id.stadtbus_action_hybrid -> {
                    showMapHybrid = true
                    showMapSatelite = false
                    showMapNormal = false
                    showMapTerrain = false
                    it.isChecked = showMapHybrid
                    popup.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapTerrain = false
                    it.isChecked = showMapNormal
                    popup.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    showMapHybrid = false
                    showMapTerrain = false
                    it.isChecked = showMapSatelite
                    popup.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.stadtbus_action_terrain).isChecked = showMapTerrain
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                R.id.stadtbus_action_terrain -> {
                    showMapTerrain = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapNormal = false
                    it.isChecked = showMapTerrain
                    popup.menu.findItem(R.id.stadtbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.stadtbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.stadtbus_action_normal).isChecked = showMapNormal
                    popup.menu.close()
                    setupMap()
                    locationShow()
                }
                // Only the traffic layer changes, so setupMap alone is enough and the bus markers
                // stay as they are.
                R.id.stadtbus_action_traffic -> {
                    showTraffic = !showTraffic
                    it.isChecked = showTraffic
                    setupMap()
                }
            }

            popup.show()
            true
        }

        findViewById<ImageView>(R.id.location_btn_options).setOnClickListener {
            popup.show()
        }
    }

    override fun onStart() {
        super.onStart()
        // The route removed in onStop is drawn again once the map is ready.
        if (::mMap.isInitialized) drawRoutesOnMap()
    }

    /**
     * Only the route polylines are removed here. Stop, arrow and bus markers stay on the map, and
     * onStart redraws the route.
     */
    override fun onStop() {
        for (poly in polylines) {
            poly.remove()
        }
        super.onStop()
    }

    override fun onBackPressed() {
        for (poly in polylines) {
            poly.remove()
        }
        super.onBackPressed()
    }

    /**
     * Requires mMap and markerOptions to be initialized. It is first called from onMapReady and
     * later from the menu.
     */
    private fun setupMap() {
        with(mMap) {
            isBuildingsEnabled = false
            isIndoorEnabled = false
            isTrafficEnabled = showTraffic
            with(uiSettings) {
                isZoomControlsEnabled = true
                isCompassEnabled = true
                isMyLocationButtonEnabled = true
                isScrollGesturesEnabled = true
                isZoomGesturesEnabled = true
                isTiltGesturesEnabled = true
                isRotateGesturesEnabled = true
            }

            when {
                showMapNormal -> {
                    mapType = GoogleMap.MAP_TYPE_NORMAL
                    val busLocationBlack =  asDrawable(R.drawable.ic_bus_location_black_24dp)!!
                    markerOptions.icon(Core.getImageFromDrawable(busLocationBlack, 90))
                }
                showMapSatelite -> {
                    mapType = GoogleMap.MAP_TYPE_SATELLITE
                    val busLocationYellow = asDrawable(R.drawable.ic_bus_location_yellow_24dp)!!
                    markerOptions.icon(Core.getImageFromDrawable(busLocationYellow, 90))
                }
                showMapHybrid -> {
                    mapType = GoogleMap.MAP_TYPE_HYBRID
                    val busLocationYellow = asDrawable(R.drawable.ic_bus_location_yellow_24dp)!!
                    markerOptions.icon(Core.getImageFromDrawable(busLocationYellow, 90))
                }
                showMapTerrain -> {
                    mapType = GoogleMap.MAP_TYPE_TERRAIN
                    val busLocationBlack = asDrawable(R.drawable.ic_bus_location_black_24dp)!!
                    markerOptions.icon(Core.getImageFromDrawable(busLocationBlack, 90))
                }
                else -> {}
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.clear()
        // The 56 dp top padding moves the map controls and the camera's centre down by that
        // amount.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)
        markerOptions = MarkerOptions()
        setupMap()

        // first throws NoSuchElementException when no track or stop list matches the variant. The
        // first and last calls below throw when the stop list is empty.
        trilha = presenter.trilhas.first { t -> t.variantID == horario.variantID }
        paradas = presenter.paradas.first { p -> p.variantID ==  horario.variantID }.points

        // The initial bounds span only the first and last stop, not every point of the route.
        val routeInitialStartPoint = LatLng(paradas.first().lat, paradas.first().lng)
        val routeInitialEndPoint = LatLng(paradas.last().lat, paradas.last().lng)

        val bounds = LatLngBounds.Builder()
                .include(routeInitialStartPoint)
                .include(routeInitialEndPoint)
                .build()
        val size = android.graphics.Point()
        windowManager.defaultDisplay.getSize(size)

        // The bounds are fitted to the screen width, 250 px of height and 30 px of padding. The
        // zoom-to-13 animation then overrides that zoom and keeps the centre.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(13f))
        // Turning on the my-location layer throws SecurityException unless location permission has
        // already been granted.
        mMap.isMyLocationEnabled = true

        progressUpdate("Aguarde,<br>montando o mapa.")

        mMap.setInfoWindowAdapter(CustomInfoWindowGoogleMapAdapter(this))

        // Clicking the window of a bus marker (type 0) asks for its address again. Stop windows
        // (type 1) are left unchanged.
        mMap.setOnInfoWindowClickListener {
            if (it.tag != null) {
                if ((it.tag as InfoWindowData).type == 0)
                    retrieveAddress(it)
            }
        }

        // Returning true consumes the click, so the default camera move is skipped. Markers with
        // no tag, such as the arrows, return false and get the default handling.
        mMap.setOnMarkerClickListener { marker ->
            if (marker.tag != null) {
                if ((marker.tag as InfoWindowData).type == 0)
                    retrieveAddress(marker)
                marker.showInfoWindow()
                return@setOnMarkerClickListener true
            }
            return@setOnMarkerClickListener false
        }

        // drawBusStopsOnMap launches on Dispatchers.Main, so its markers are added after
        // onMapReady returns. The other three calls run right away.
        drawBusStopsOnMap()
        drawRoutesOnMap()
        drawDirectionsOnMap()
        locationShow()
    }

    /**
     * Old bus markers are removed before the fetch, so no bus is shown until the new positions
     * arrive.
     */
    private fun locationShow() {
        for (lo in busMarkerList) {
            lo.remove()
        }
        busMarkerList.clear()

        // The network fetch runs on the IO dispatcher, and execution returns to Main before any
        // map call, since map objects must be touched on the main thread.
        launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    presenter.retrievePositions()
                }

                // Only positions whose value equals the schedule's variantID are drawn. Positions
                // for other variants are ignored.
                if (presenter.positions.isNotEmpty() && presenter.positions.any { p -> p.value == horario.variantID }) {

                    val pointList = presenter.positions.filter { p -> p.value == horario.variantID }

                    for (point in pointList) {
                        val latLng = LatLng(point.lat, point.lng)

                        // addMarker reads the options when it is called, so moving the shared
                        // template gives each bus its own position.
                        markerOptions.position(latLng)

                        val infoWindowData = InfoWindowData()
                        infoWindowData.linha = "(${point.id}) ${horario.signpost}"
                        infoWindowData.hora = horario.hour
                        // This text stays as a placeholder until retrieveAddress gets a geocoding
                        // result. If the lookup finds nothing, it stays for good.
                        infoWindowData.endereco = "${point.lat}, ${point.lng}    clique aqui"
                        infoWindowData.lat = point.lat
                        infoWindowData.lng = point.lng
                        infoWindowData.type = 0
                        infoWindowData.sentido = horario.direction

                        val marker = mMap.addMarker(markerOptions)
                        marker?.tag = infoWindowData

                        // Google Maps shows one info window at a time, so only the last bus drawn
                        // in this loop keeps its window open.
                        retrieveAddress(marker!!)
                        marker.showInfoWindow()

                        busMarkerList.add(marker)
                    }
                }
            } catch (e: Exception) {
                // Any failure in the fetch or the drawing is recorded. The progress is still
                // hidden and the timer restarted below, so the refresh loop goes on after errors.
                app.crashlytics.recordException(e)
            }

            progressHide()
            // Without this check, a fetch that ends after onPause would start a timer that no
            // longer belongs to a visible screen.
            if (!itWasPaused) countDownTimer.start()
        }

    }

    private fun drawBusStopsOnMap() = launch (Dispatchers.Main) {
        busStopOptions = MarkerOptions()
        busStopOptions.icon(Core.getImageFromDrawable(asDrawable(R.drawable.ic_bus_stop_11dp)!!))

        val c = Calendar.getInstance()
        val ye = c.get(Calendar.YEAR).toString()
        val mo = (c.get(Calendar.MONTH) + 1).toString()
        val da = (c.get(Calendar.DATE)).toString()

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR).parse("$ye-$mo-$da ${horario.hour}:00.000")
        val horaMilis = sdf.time

        // Each stop gets one marker of type 1, so clicking it shows its window without a geocoding
        // request.
        for (parada in paradas) {
            val latLng = LatLng(parada.lat, parada.lng)

            busStopOptions.position(latLng)

            val paradaData = InfoWindowData()
            paradaData.linha = parada.text.tlc()
            paradaData.hora = ""
            paradaData.sentido = ""
            paradaData.endereco = ""
            paradaData.lat = parada.lat
            paradaData.lng = parada.lng
            paradaData.type = 1
            paradaData.endereco = ""

            val busStopMarker = mMap.addMarker(busStopOptions)
            busStopMarker?.tag = paradaData

            busStopMarkerList.add(busStopMarker!!)
        }
    }

    /**
     * Adds an arrow every fifth segment of the decoded track, placed at the segment's end and
     * turned by the segment's heading. SphericalUtil gives that heading in degrees clockwise from
     * north, which is how marker rotation is measured. For a 12-point path, i takes the values 0,
     * 5 and 10, so arrows sit on points 1, 6 and 11. An empty or one-point path yields no arrows.
     */
    private fun drawDirectionsOnMap() {
        val path: MutableList<LatLng> =  PolyUtil.decode(trilha.path)
        val polyOptions: PolylineOptions = PolylineOptions()
        polyOptions.addAll(path)

        var pathMarkerOptions: MarkerOptions = MarkerOptions()
        pathMarkerOptions.icon(Core.getImageFromDrawable(asDrawable(R.drawable.ic_navigation_black_10dp)!!))

        for (i in 0 until (polyOptions.points.size - 1) step 5) {
            val point1 = polyOptions.points[i]
            val point2 = polyOptions.points[i+1]
            val angle = SphericalUtil.computeHeading(point1,point2)
            pathMarkerOptions.position(LatLng(point2.latitude, point2.longitude))
            pathMarkerOptions.rotation(angle.toFloat())
            val m = mMap.addMarker(pathMarkerOptions)
            busDirectionList.add(m!!)
        }
    }

    /**
     * Draws the track as a single polyline and records it in polylines so that onStop can remove
     * it. An empty decoded path adds nothing, but progressHide still runs.
     */
    private fun drawRoutesOnMap() {
        polylines.clear()

        val path: MutableList<LatLng> =  PolyUtil.decode(trilha.path)
        val polyOptions: PolylineOptions = PolylineOptions()
        polyOptions.addAll(path)
        polyOptions.width(14f)
        polyOptions.color(asColor(R.color.redTransparent))
        polyOptions.endCap(RoundCap())
        polyOptions.startCap(SquareCap())

        if (polyOptions.points.isNotEmpty()) {
            val polyline = mMap.addPolyline(polyOptions)

            polylines.add(polyline)
        }

        progressHide()
    }

    /**
     * Reverse geocoding runs asynchronously. The callback writes the address into the marker's
     * InfoWindowData and calls showInfoWindow again, because an open window does not redraw when
     * its data changes.
     */
    private fun retrieveAddress(marker: Marker, withPrefix: Boolean = false) {
        val infoWindowData = marker.tag as InfoWindowData

        val location = Location("stadtbusfind")
        location.latitude = infoWindowData.lat
        location.longitude = infoWindowData.lng

        SmartLocation.with(this).geocoding()
                .reverse(location) { loc, list ->
                    if (list?.isEmpty() == false) {
                        val address = list[0]
                        val items = mutableListOf<String>()
                        // maxAddressLineIndex is inclusive. It is -1 when there are no lines, in
                        // which case the loop is skipped and the address becomes an empty string.
                        for (i in 0..address.maxAddressLineIndex) {
                            items.add(address.getAddressLine(i))
                        }
                        if (withPrefix) {
                            infoWindowData.endereco = "ONDE ESTOU:\n${items.joinToString("\n")}"
                        } else {
                            infoWindowData.endereco = items.joinToString("\n")
                        }
                        marker.tag = infoWindowData
                        marker.showInfoWindow()
                    }
                }
    }

}
