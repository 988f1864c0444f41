/*
 * Shows one bus schedule's route on a Google Map and keeps refreshing the live positions of the
 * buses on that route. onCreate takes the presenter and the schedule passed in the intent, then
 * asks for the map. Once the map is ready, onMapReady picks the track and stops whose variantID
 * matches the schedule and draws the stops, the route line and the direction arrows. It then calls
 * locationShow, which fetches positions, places bus markers and restarts a countdown whose finish
 * calls locationShow again, giving a polling loop that onPause cancels and onResume resumes. The
 * popup menu flips the display flags that setupMap and the marker lists apply, and each marker's
 * tag is an InfoWindowData whose type tells buses (0) from stops (1).
 */
package br.com.garnovio.japassou.empresas.transbus

import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.transbus.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.models.ScheduleBase
import br.com.garnovio.japassou.extensions.*
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.models.backend.Point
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

class TransbusFindActivity : BaseViewActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private lateinit var markerOptions: MarkerOptions
    /**
     * Map-type flags: the menu handlers keep exactly one of showMapNormal, showMapSatelite,
     * showMapHybrid and showMapTerrain true, and setupMap picks the map type from the first true
     * one.
     */
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    var showTraffic = false
    /**
     * Shared template for stop markers, created inside drawBusStopsOnMap and moved to each stop's
     * position before every addMarker.
     */
    private lateinit var busStopOptions: MarkerOptions
    /**
     * Route geometry for the schedule's variant, replaced in onMapReady; its path is an encoded
     * polyline that drawRoutesOnMap and drawDirectionsOnMap decode.
     */
    private var trilha = Track()
    private var paradas: List<Point> = arrayListOf()
    private var presenter = HorariosPresenter()
    var horario = ScheduleBase()
    var showMapNormal = true
    var showBusStop = true
    var showDirection = true
    /**
     * Route lines currently on the map. They are removed in onStop and onBackPressed and rebuilt
     * by drawRoutesOnMap.
     */
    var polylines = mutableListOf<Polyline>()
    private var busStopMarkerList = mutableListOf<Marker>()
    /**
     * Rebuilt in every onResume and cancelled in onPause; locationShow restarts it after each
     * fetch, which drives the periodic refresh.
     */
    lateinit var countDownTimer: CountDownTimer

    /**
     * Markers of the live buses, removed and rebuilt on every locationShow call.
     */
    var busMarkerList = mutableListOf<Marker>()
    /**
     * Untagged arrow markers along the route, kept so the direction menu item can hide or show
     * them all at once.
     */
    var busDirectionList = mutableListOf<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = getString(R.string.google_maps_direction_key)
        // The schedule arrives as JSON in the "h" extra; a missing extra or a null parse result
        // throws here, before any view is set up.
        horario = intent.getStringExtra("h")!!.fromJson<ScheduleBase?>()!!

        initViews()
        initListeners()

    }

    /**
     * Set by onPause so that onResume refreshes positions at once instead of waiting for the next
     * countdown.
     */
    var itWasPaused = false

    override fun onResume() {
        super.onResume()

        // Ticks every 10 ms and writes elapsed time into the progress bar, whose max is set to
        // 10000 in initViews. When the countdown ends it calls locationShow, and locationShow
        // starts this timer again, so positions reload once per countdown period.
        countDownTimer = object : CountDownTimer(10.sec(), 10) {
            override fun onTick(millisUntilFinished: Long) {
                location_progress.progress = (10.sec() - millisUntilFinished).toInt()
            }

            override fun onFinish() {
                // Any exception during the timed refresh is swallowed, so the refresh loop stops
                // silently rather than crashing the activity.
                try {
                    locationShow()
                    location_progress.progress = 0
                } catch (e: Exception) {
                }
            }
        }

        // On the first resume the map is usually not ready yet and onMapReady makes the first
        // locationShow call, so only a return from pause triggers it here.
        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }
    }

    override fun onPause() {
        countDownTimer.cancel()
        itWasPaused = true
        // Stops pending reverse geocoding requests started by retrieveAddress while the activity
        // is not visible.
        SmartLocation.with(this).geocoding().stop()
        super.onPause()
    }

    fun initViews() {
        location_itinerario_info.text =
            "${app.currentCompany.name.tuc()}\n${presenter.linha.text.tuc()}"

        location_itinerario_info.show()

        location_btn_options.show()

        location_progress.show()
        // Matches the millisecond values the timer's onTick writes into the progress bar.
        location_progress.max = 10000

        location_btn_negativate.hide()
        location_btn_share_cancel.hide()
        location_info_container.hide()
        progressShow("Aguardando mapa ficar pronto...")

    }

    private fun initListeners() {
        location_btn_back.setOnClickListener { finish() }

        location_btn_info_toggle.setOnClickListener {
            if (location_itinerario_info.isShown) {
                location_itinerario_info.hide()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            }
            else {
                location_itinerario_info.show()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }

        val popup = PopupMenu(this, location_btn_options)
        popup.menuInflater.inflate(R.menu.transbus_find_menu, popup.menu)
        // The stop and direction items toggle marker visibility in place. The four map-type items
        // behave like radio buttons: each sets its own flag, clears the other three and syncs
        // their check marks. They then call setupMap and locationShow, because the bus icon colour
        // depends on the map type and only newly added markers pick up the new icon.
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.transbus_action_busstop -> {
                    showBusStop = !showBusStop
                    it.isChecked = showBusStop

                    busStopMarkerList.forEach {
                        it.isVisible = showBusStop
                    }
                }
                R.id.transbus_action_direction -> {
                    showDirection = !showDirection
                    it.isChecked = showDirection

                    busDirectionList.forEach {
                        it.isVisible = showDirection
                    }
                }
                R.id.transbus_action_hybrid -> {
                    showMapHybrid = true
                    showMapSatelite = false
                    showMapNormal = false
                    showMapTerrain = false

                    it.isChecked = showMapHybrid

                    popup.menu.findItem(R.id.transbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.transbus_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.transbus_action_terrain).isChecked = showMapTerrain

                    popup.menu.close()

                    setupMap()
                    locationShow()
                }
                R.id.transbus_action_normal -> {
                    showMapNormal = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapTerrain = false

                    it.isChecked = showMapNormal

                    popup.menu.findItem(R.id.transbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.transbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.transbus_action_terrain).isChecked = showMapTerrain

                    popup.menu.close()

                    setupMap()
                    locationShow()
                }
                R.id.transbus_action_satelite -> {
                    showMapSatelite = true
                    showMapNormal = false
                    showMapHybrid = false
                    showMapTerrain = false

                    it.isChecked = showMapSatelite

                    popup.menu.findItem(R.id.transbus_action_normal).isChecked = showMapNormal
                    popup.menu.findItem(R.id.transbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.transbus_action_terrain).isChecked = showMapTerrain

                    popup.menu.close()

                    setupMap()
                    locationShow()
                }
                R.id.transbus_action_terrain -> {
                    showMapTerrain = true
                    showMapSatelite = false
                    showMapHybrid = false
                    showMapNormal = false

                    it.isChecked = showMapTerrain

                    popup.menu.findItem(R.id.transbus_action_satelite).isChecked = showMapSatelite
                    popup.menu.findItem(R.id.transbus_action_hybrid).isChecked = showMapHybrid
                    popup.menu.findItem(R.id.transbus_action_normal).isChecked = showMapNormal

                    popup.menu.close()

                    setupMap()
                    locationShow()
                }
                R.id.transbus_action_traffic -> {
                    showTraffic = !showTraffic

                    it.isChecked = showTraffic

                    // Traffic only changes a map setting, so no markers need to be rebuilt.
                    setupMap()
                }
            }
            // Shows the menu again after every choice, so several options can be changed in one
            // go.
            popup.show()
            true
        }

        location_btn_options.setOnClickListener {
            popup.show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Routes removed in onStop are drawn again once the map exists.
        if (::mMap.isInitialized) {
            drawRoutesOnMap()
        }
    }

    override fun onStop() {
        // Removes the route lines from the map while stopped; onStart draws them again from
        // trilha.
        polylines.forEach {
            it.remove()
        }
        super.onStop()
    }

    override fun onBackPressed() {

        polylines.forEach {
            it.remove()
        }
        super.onBackPressed()
    }

    /**
     * Needs mMap and markerOptions to be initialised, which happens in onMapReady. Besides the map
     * type, it sets the bus icon on the shared markerOptions: black on normal and terrain maps,
     * yellow on satellite and hybrid, where a dark icon would be hard to see.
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
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        }
        else if (showMapSatelite) {
            mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        }
        else if (showMapHybrid) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!, 90))
        }
        else if (showMapTerrain) {
            mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_location_black_24dp.asDrawable()!!, 90))
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Clears anything left on the map. The top padding of 56 dp keeps map controls and camera
        // framing below the overlay toolbar.
        mMap.clear()
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        // Created before setupMap because setupMap sets its icon.
        markerOptions = MarkerOptions()

        setupMap()

        // first throws NoSuchElementException when the presenter has no track or stop list for
        // this variantID, and paradas.first() throws when that list is empty.
        trilha = presenter.trilhas.first { horario.variantID == it.variantID }
        paradas = presenter.paradas.first { horario.variantID == it.variantID }.points

        val initPoint = LatLng(paradas.first().lat, paradas.first().lng)
        val endPoint = LatLng(paradas.last().lat, paradas.last().lng)

        // The bounds span only the first and last stops, not the whole route.
        val centerLatLong = LatLngBounds.Builder().include(initPoint).include(endPoint).build()

        val displayPx = android.graphics.Point()
        this.windowManager.defaultDisplay.getSize(displayPx)

        // Frames the bounds in a box as wide as the screen and 250 px high with 30 px padding; the
        // zoomTo(12) that follows then animates the zoom to level 12 over that framing.
        mMap.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                centerLatLong,
                displayPx.x,
                250,
                30
            )
        )
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12.0f))

        mMap.isMyLocationEnabled = true

        progressUpdate("Aguarde,<br>montando o mapa.")
        val customInfoWindow = CustomInfoWindowGoogleMapAdapter(this)
        mMap.setInfoWindowAdapter(customInfoWindow)

        mMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                // Now getting markerInfo class object from marker's getTag() method. And this getTag() method will give you data in the form of object so you need to convert it in markerInfo class type object.
                if (marker.tag != null) {
                    if ((marker.tag as InfoWindowData).type == 0) {
                        retrieveAddress(marker)
                    }
                }
            }
        })

        // Tagged markers (buses and stops) consume the click and show their own info window; bus
        // markers also refresh their address first. Direction arrows carry no tag, so returning
        // false leaves them to the map's default handling.
        mMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // Now getting markerInfo class object from marker's getTag() method. And this getTag() method will give you data in the form of object so you need to convert it in markerInfo class type object.
                if (marker.tag != null) {
                    if ((marker.tag as InfoWindowData).type == 0) {
                        retrieveAddress(marker)
                    }
                    marker.showInfoWindow()
                    return true
                }
                return false
            }

        })

        drawBusStopsOnMap()

        drawRoutesOnMap()

        drawDirectionsOnMap()

        locationShow()
    }

    private fun locationShow() {
        // Old bus markers go first, so a refresh never leaves stale positions on the map.
        busMarkerList.forEach {
            it.remove()
        }
        busMarkerList.clear()

        launch(Dispatchers.Main) {

            // Waits on the IO dispatcher for the presenter's fetch to finish, then continues on
            // Main, where the markers are added.
            withContext(Dispatchers.IO) {
                presenter.retrievePositions().join()
            }

            // A position belongs to this schedule when its value equals horario.variantID;
            // positions of other variants are skipped.
            if (presenter.positions.any { it.value == horario.variantID }) {
                presenter.positions.forEach { point ->
                    if (point.value == horario.variantID) {
                        val location = LatLng(point.lat, point.lng)
                        // The shared markerOptions is repositioned for each bus, and it carries
                        // the icon chosen by setupMap.
                        markerOptions.position(location)

                        var marker: Marker

                        val infoWindowData = InfoWindowData()
                        infoWindowData.linha = "(${point.id}) ${horario.signpost}"
                        infoWindowData.hora = horario.hour
                        // Shows the raw coordinates plus a tap prompt until retrieveAddress
                        // replaces this text with the geocoded address.
                        infoWindowData.endereco = "${point.lat}, ${point.lng}" + "    clique aqui"
                        infoWindowData.lat = point.lat
                        infoWindowData.lng = point.lng
                        infoWindowData.type = 0
                        infoWindowData.sentido = horario.direction

                        marker = mMap.addMarker(markerOptions)
                        marker?.tag = infoWindowData

                        retrieveAddress(marker)
                        marker.showInfoWindow()

                        busMarkerList.add(marker)
                    }
                }

                // Both branches hide the progress and restart the countdown, so polling goes on
                // even when no bus of this variant is reported.
                progressHide()

                countDownTimer.cancel()
                countDownTimer.start()
            } else {
                progressHide()
                countDownTimer.cancel()
                countDownTimer.start()
            }
        }

    }

    private fun drawBusStopsOnMap() = launch(Dispatchers.Main) {
        busStopOptions = MarkerOptions()
        busStopOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop_11dp.asDrawable()!!))

        // Builds today's date with the schedule hour: Calendar.MONTH is zero-based, hence the +1,
        // and ":00.000" fills seconds and milliseconds to match the parse pattern. For example, an
        // hour of 14:30 gives "Y-M-D 14:30:00.000".
        val hora =
            "${Calendar.getInstance().get(Calendar.YEAR)}-${Calendar.getInstance()
                .get(Calendar.MONTH) + 1}-${Calendar.getInstance()
                .get(Calendar.DAY_OF_MONTH)} ${horario.hour}:00.000"

        val bustime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR).parse(hora).time

        var marker: Marker

        // Each stop becomes a type 1 marker named by its lower-cased text. Tapping it only shows
        // the info window, with no geocoding.
        paradas.forEach { point ->
            val location = LatLng(point.lat, point.lng)
            busStopOptions.position(location)

            val infoWindowData = InfoWindowData()
            infoWindowData.linha = point.text.tlc()
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = point.lat
            infoWindowData.lng = point.lng
            infoWindowData.type = 1
            infoWindowData.endereco = ""

            marker = mMap.addMarker(busStopOptions)
            marker?.tag = infoWindowData

            // Kept so the bus stop menu item can change their visibility.
            busStopMarkerList.add(marker)
        }
    }

    private fun drawDirectionsOnMap() {
        // Decodes the encoded polyline path into points.
        val path = PolyUtil.decode(
            trilha.path
        )

        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(path)

        var marker : Marker

        val direction = MarkerOptions()

        direction.icon(Core.getImageFromDrawable(R.drawable.ic_navigation_black_10dp.asDrawable()!!))

        // One arrow every 5 points, pointing along the route
        var i = 0
        // Places an arrow at point i+1, rotated to the heading from point i to point i+1, and then
        // jumps ahead 5 points. For example, 12 points give i = 0, 5, 10 and arrows at points 1, 6
        // and 11. The size - 1 bound keeps i+1 in range, and an empty path draws no arrows.
        while (i < polylineOptions.points.size - 1) {
            val direcao =
                SphericalUtil.computeHeading(
                    polylineOptions.points[i],
                    polylineOptions.points[i+1]
                )

            direction.position(LatLng(polylineOptions.points[i + 1].latitude, polylineOptions.points[i + 1].longitude))
            direction.rotation(direcao.toFloat())

            marker = mMap.addMarker(direction)
            busDirectionList.add(marker)

            i += 5
        }
    }

    private fun drawRoutesOnMap() {
        // Clears the list before adding the new line; onStop has already removed the old lines
        // from the map.
        polylines.clear()

        val path = PolyUtil.decode(
            trilha.path
        )

        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(path)
        polylineOptions.width(14f)
        polylineOptions.color(R.color.redTransparent.asColor())
        polylineOptions.endCap(RoundCap())
        polylineOptions.startCap(SquareCap())

        val polyLine: Polyline
        // An empty path adds no line, but the progress is still hidden.
        if (polylineOptions.points.isNotEmpty()) {
            polyLine = mMap.addPolyline(polylineOptions)
            polylines.add(polyLine)

        }

        progressHide()
    }

    private fun retrieveAddress(marker : Marker, withPrefix : Boolean = false) {
        val markerInfo = marker.tag as InfoWindowData
        val location = Location("transbusfind").apply {
            latitude = markerInfo.lat
            longitude = markerInfo.lng
        }

        SmartLocation.with(this).geocoding().reverse(location) { location, list ->
            if (list != null && list.isNotEmpty()) {
                val address = list[0]

                val addressStringList = arrayListOf<String>()

                // When maxAddressLineIndex is -1 the range is empty and endereco becomes an empty
                // string.
                for (i in 0..address.maxAddressLineIndex) {
                    addressStringList.add(address.getAddressLine(i))
                }

                if (withPrefix) {
                    markerInfo.endereco = "ONDE ESTOU:\n${addressStringList.joinToString(prefix = "", postfix = "", separator = "\n")}"
                }
                else
                    markerInfo.endereco = "${addressStringList.joinToString(prefix = "", postfix = "", separator = "\n")}"

                // Stores the updated info on the marker again before the info window is redrawn.
                marker.tag = markerInfo

                marker.showInfoWindow()
            }

        }
    }
}
