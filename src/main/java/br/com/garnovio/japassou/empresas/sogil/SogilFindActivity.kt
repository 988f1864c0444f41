/*
 * Shows a bus line on a map with its stops, its outbound and return routes and a current vehicle
 * position that is refreshed on a timer, plus an estimated arrival time at a tapped stop. onCreate
 * loads the company presenter and the Schedule passed in the intent. onMapReady then configures
 * the map and launches stop drawing, followed by loadRoutes. Stops are read from a per-variant
 * cache, or fetched, offset, snapped to the road and cached for 15 days. A 20-second
 * CountDownTimer built in onResume fills the progress bar and calls locationShow when it ends. The
 * popup menu flips shared flags that setupMap and the drawing methods read.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.adapters.CustomInfoWindowGoogleMapAdapter
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.sogil.models.Parada
import br.com.garnovio.japassou.empresas.sogil.mvp.HorariosPresenter
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.deobfuscate
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.md5
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.CacheBase
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.maps.model.SquareCap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.android.PolyUtil

import io.nlopez.smartlocation.SmartLocation

import khronos.Dates
import khronos.with

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

/**
 * Depends on the base class for app, progressShow/progressUpdate/progressHide and the bare launch
 * calls used below.
 */
class SogilFindActivity : BaseViewActivity(), OnMapReadyCallback {

    internal var busStopMarker: Marker? = null
    /**
     * One MarkerOptions is reused for every stop: its icon and position are overwritten before
     * each addMarker call, so a marker must be added before the next stop changes it.
     */
    internal lateinit var busStopOptions: MarkerOptions
    lateinit var countDownTimer: CountDownTimer
    internal var currLocationMarker: Marker? = null
    /**
     * Set in onPause so that onResume refreshes the location at once instead of waiting a full
     * timer cycle.
     */
    var itWasPaused: Boolean = false
    var kmBack = 0.0
    var kmGo = 0.0
    var kmRoute = 0.0
    internal lateinit var mMap: GoogleMap
    internal lateinit var markerOptions: MarkerOptions
    var showMapHybrid = false
    var showMapSatelite = false
    var showMapTerrain = false
    var showTraffic = false
    /**
     * Placeholder only: onCreate replaces it with the current company's presenter.
     */
    internal var presenter:HorariosPresenter = HorariosPresenter()

    var firstTime = true
    var horario = Schedule()
    /**
     * Route points used by getDistanceFromRouteStart; while it is empty, tapping a stop shows no
     * distance or time estimate.
     */
    var fullRoute = mutableListOf<Point>()
    var showMapNormal = true
    /**
     * These visibility flags start true, so stops and both routes are drawn unless the menu turns
     * them off.
     */
    var showBusStop  = true
    var showRouteGo  = true
    var showRouteBack= true

    /**
     * drawRoutesOnMap adds the return polyline before the outbound one, and the route menu items
     * depend on that order.
     */
    var polylines = mutableListOf<Polyline>()
    /**
     * Holds every stop marker so the stop toggle can hide or show them all and a redraw can remove
     * them.
     */
    var busStopMarkerList = mutableListOf<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // The map loads asynchronously; mMap and markerOptions stay uninitialised until
        // onMapReady, so nothing that touches them may run earlier.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // The cast throws if the current company's presenter is not a HorariosPresenter.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = try{
            R.string.google_maps_direction_key.asString()
        }catch (err: Exception){
            "-24+0059AF7526207/0167AF75-426+0224AF75008d-44AF7574534/0382AF7583006/02aeAF759555/0093AF7587+0012AF7590896/036aAF7564010/0361AF7501ad-308AF750261-537AF75-343+01caAF7500de-119AF7542840/01f8AF7555352/032eAF7555902/034fAF7526979/0187AF750125-223AF7560060/038eAF75116064/03e0AF75022d-457AF750215-452AF756364/0056AF750109-156AF75-170+00dcAF75015b-292AF75-821+036eAF750182-287AF75-415+0212AF75-34+007bAF75-833+03a4AF7565520/0276AF75-488+0231AF7557049/0281AF7526688/022cAF751600/0020AF75-699+0334AF75-760+035f".deobfuscate()
        }
        // The schedule arrives as JSON in the "h" extra; a missing extra or a null parse fails
        // here through !!.
        horario = app.gson.fromJson<Schedule>(intent.getStringExtra("h")!!, object : TypeToken<Schedule>() {}.type)!!

        initViews()
        initListeners()

    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume; drawBusStopsOnMap calls start on this field, so it relies on
        // onResume having run before the map callback.
        countDownTimer = object : CountDownTimer(20.sec(), 10) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed milliseconds since the start; for example, with 15000 ms left the bar
                // shows 20.sec() - 15000, measured against the max of 20000 set in initViews.
                val progress =
                    (20.sec() - millisUntilFinished).toInt()
                findViewById<ProgressBar>(R.id.location_progress).progress = progress
            }

            // Exceptions are swallowed so a failed refresh at the end of a cycle cannot crash the
            // activity.
            override fun onFinish() {
                try{
                    locationShow()
                    findViewById<ProgressBar>(R.id.location_progress).progress = 0
                }catch (ex:Exception){}
            }
        }
        // The first resume does not refresh here, because itWasPaused is still false and the map
        // may not exist yet.
        if (itWasPaused) {
            itWasPaused = false
            locationShow()
        }

    }

    /**
     * Stops the timer and any pending reverse geocoding, so no callback fires while the activity
     * is in the background.
     */
    override fun onPause() {
        countDownTimer.cancel()
        SmartLocation.with(this).geocoding().stop()

        itWasPaused = true
        super.onPause()
    }

    /**
     * Shows the company and line names in upper case and hides the sharing and info controls.
     */
    fun initViews() {

        findViewById<TextView>(R.id.location_itinerario_info).apply {
            text = "${app.currentCompany.name.tuc()}\n${presenter.linha.text.tuc()}"
            show()
        }

        findViewById<ImageView>(R.id.location_btn_options).show()
        findViewById<ProgressBar>(R.id.location_progress).show()
        // Matches the timer's 20.sec() span, so the bar is full when the countdown finishes.
        findViewById<ProgressBar>(R.id.location_progress).max = 20000
        findViewById<ImageView>(R.id.location_btn_negativate).hide()
        findViewById<ImageView>(R.id.location_btn_share_cancel).hide()
        findViewById<LinearLayout>(R.id.location_info_container).hide()

        // The progress message stays until drawBusStopsOnMap hides it after the stops are drawn.
        progressShow("Aguardando mapa ficar pronto...")

    }

    /**
     * Wires the back button, the info-panel toggle and the options popup. The popup is built once
     * and reused, so its checked states persist between openings.
     */
    private fun initListeners() {

        findViewById<ImageView>(R.id.location_btn_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        findViewById<ImageView>(R.id.location_btn_info_toggle).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // The arrow icon shows which way the next tap will move the panel.
                if (findViewById<TextView>(R.id.location_itinerario_info).isShown) {
                    findViewById<TextView>(R.id.location_itinerario_info).hide()
                    findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_up_white_24dp)
                } else {
                    findViewById<TextView>(R.id.location_itinerario_info).show()
                    findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_down_white_24dp)
                }
            }
        })

        // The popup is anchored to the options button and created once. Each menu item handled
        // below flips or sets the flags read by setupMap and the marker code.
        val popup = PopupMenu(this, findViewById(R.id.location_btn_options))
        popup.menuInflater.inflate(R.menu.sogil_find_menu, popup.menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    // Visibility is applied to the existing markers, so no stops are refetched or
                    // redrawn.
                    R.id.sogil_action_busstop -> {
                        showBusStop = !showBusStop
                        item.isChecked = showBusStop
                        busStopMarkerList.forEach {
                            it.isVisible = showBusStop
                        }
                    }
                    R.id.sogil_action_route_go -> {
                        showRouteGo = !showRouteGo
                        item.isChecked = showRouteGo
                        // The outbound polyline is the last one added by drawRoutesOnMap.
                        polylines.last().isVisible = showRouteGo
                    }
                    R.id.sogil_action_route_back -> {
                        showRouteBack = !showRouteBack
                        item.isChecked = showRouteBack
                        // drawRoutesOnMap adds the return polyline first, so it sits at index 0.
                        polylines[0].isVisible = showRouteBack
                    }
                    // The four map types are mutually exclusive. The chosen one is set true and
                    // the others false, and all four checkboxes are synced. setupMap then applies
                    // the new type and resets the location marker icon, and locationShow drops the
                    // current marker and starts a refresh.
                    R.id.sogil_action_normal -> {
                        showMapNormal = true
                        showMapSatelite = false
                        showMapHybrid = false
                        showMapTerrain = false
                        item.isChecked = showMapNormal
                        popup.menu.findItem(R.id.sogil_action_satelite).isChecked =
                            showMapSatelite
                        popup.menu.findItem(R.id.sogil_action_hybrid).isChecked = showMapHybrid
                        popup.menu.findItem(R.id.sogil_action_terrain).isChecked =
                            showMapTerrain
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
                        popup.menu.findItem(R.id.sogil_action_satelite).isChecked =
                            showMapSatelite
                        popup.menu.findItem(R.id.sogil_action_hybrid).isChecked = showMapHybrid
                        popup.menu.findItem(R.id.sogil_action_normal).isChecked =
                            showMapNormal
                        popup.menu.close()
                        setupMap()
                        locationShow()
                    }
                    R.id.sogil_action_hybrid -> {
                        showMapHybrid = true
                        showMapSatelite = false
                        showMapNormal = false
                        showMapTerrain = false
                        item.isChecked = showMapHybrid
                        popup.menu.findItem(R.id.sogil_action_satelite).isChecked =
                            showMapSatelite
                        popup.menu.findItem(R.id.sogil_action_normal).isChecked = showMapNormal
                        popup.menu.findItem(R.id.sogil_action_terrain).isChecked =
                            showMapTerrain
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
                        popup.menu.findItem(R.id.sogil_action_terrain).isChecked =
                            showMapTerrain
                        popup.menu.close()
                        setupMap()
                        locationShow()
                    }
                    // Traffic only needs setupMap; the marker icon and position are left as they
                    // are.
                    R.id.sogil_action_traffic -> {
                        showTraffic = !showTraffic
                        item.isChecked = showTraffic
                        setupMap()
                    }
                }

                // Shows the popup again after any item, so several options can be changed in one
                // visit.
                popup.show()
                return true
            }
        })
        findViewById<ImageView>(R.id.location_btn_options).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {

                // Route and stop items are hidden when the presenter has no data for them, so
                // their toggles are offered only when there is something to show or hide.
                popup.menu.findItem(R.id.sogil_action_route_go).isVisible =
                    presenter.itinerarios.isNotEmpty()
                popup.menu.findItem(R.id.sogil_action_route_back).isVisible =
                    presenter.itinerarioVolta.isNotEmpty()
                popup.menu.findItem(R.id.sogil_action_busstop).isVisible =
                    presenter.paradas.isNotEmpty()

                popup.show()
            }
        })
    }

    /**
     * Needs mMap and markerOptions, so it may only run after onMapReady. The map type follows the
     * first true flag in the order normal, satellite, hybrid, terrain. The location icon is black
     * for normal and terrain and yellow for satellite and hybrid, scaled by
     * Core.getImageFromDrawable with 90. If no flag is true, the map type and icon are left
     * unchanged.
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
            val mIcon = R.drawable.ic_bus_location_black_24dp.asDrawable()!!
            markerOptions.icon(Core.getImageFromDrawable(mIcon, 90))
        } else if (showMapSatelite) {
            mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            val mIcon = R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!
            markerOptions.icon(Core.getImageFromDrawable(mIcon, 90))
        } else if (showMapHybrid) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            val mIcon = R.drawable.ic_bus_location_yellow_24dp.asDrawable()!!
            markerOptions.icon(Core.getImageFromDrawable(mIcon, 90))
        } else if (showMapTerrain) {
            mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            val mIcon = R.drawable.ic_bus_location_black_24dp.asDrawable()!!
            markerOptions.icon(Core.getImageFromDrawable(mIcon, 90))
        }

    }


    /**
     * Configures the freshly delivered map, sets up marker and info-window handlers, then draws
     * the stops and routes in the background.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Clears anything left on the map before it is configured.
        mMap.clear()
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        markerOptions = MarkerOptions()
        setupMap()

        // Bounds built from one point. The camera is moved there with the screen width, a height
        // of 250 and padding of 30, then animated to zoom 11.
        val saoPauloState =
            LatLngBounds.builder().include(LatLng(-29.939562, -50.994708)).build()
        val size = android.graphics.Point()
        windowManager.defaultDisplay.getSize(size)

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(saoPauloState, size.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))

        mMap.isMyLocationEnabled = true
        mMap.setInfoWindowAdapter(CustomInfoWindowGoogleMapAdapter(this))

        // Every marker must carry an InfoWindowData tag; the cast outside the try would throw
        // otherwise. Type 0 markers get a reverse-geocoded address, and any other type is treated
        // as a stop that gets an arrival estimate.
        mMap.setOnMarkerClickListener {
            when ((it.tag as InfoWindowData).type) {
                0 -> retrieveAddress(it)
                else -> {
                    try {
                        if (currLocationMarker != null && fullRoute.isNotEmpty()) {

                            val busstop: InfoWindowData = it.tag as InfoWindowData
                            val bus: InfoWindowData = currLocationMarker?.tag as InfoWindowData
                            // Both positions are projected onto fullRoute, with a 50 m tolerance
                            // for the stop and 100 m for the vehicle. Their difference is the
                            // distance along the route, in meters because Location.distanceTo
                            // returns meters.
                            val busKmFromStart = getDistanceFromRouteStart(busstop, 50.0)
                            val busKmFromEnd = getDistanceFromRouteStart(bus, 100.0)

                            // abs makes the result the same whether the vehicle is before or after
                            // the stop along the route.
                            val differenceKm = Math.abs(busKmFromStart - busKmFromEnd)

                            busstop.endereco = "PREVISÃO DO ÔNIBUS" +
                                    "<br>distância: <strong>~${differenceKm.roundToInt()}m</strong>"

                            // The time estimate is skipped at zero velocity, which avoids a
                            // division by zero.
                            if ((currLocationMarker?.tag as InfoWindowData).velocity != 0.0) {
                                var timeEstimated = differenceKm / ((currLocationMarker?.tag as InfoWindowData).velocity)

                                // Splits the estimate into minutes and seconds, dropping whole
                                // hours. For example, 754 gives (754 % 3600) / 60 = 12.56, shown
                                // as 12 min, and 754 % 60 = 34, shown as 34 s.
                                busstop.endereco += "<br>chega em: <strong>~${((timeEstimated % 3600) / 60).toInt()}min ${(timeEstimated % 60).roundToInt()}s</strong>"
                            }
                            it.tag = busstop
                        }
                    } catch (ignore: Exception) {
                    } finally {
                        // Runs in finally so the info window opens even when the estimate fails or
                        // there is no vehicle or route yet.
                        it.showInfoWindow()
                    }
                }
            }
            // Returning true consumes the click, so the map's default marker behaviour does not
            // run and the info window shown above is used instead.
            true
        }
        // Tapping the info window of a type 0 marker repeats the address lookup; tapping a stop's
        // info window does nothing.
        mMap.setOnInfoWindowClickListener {
            if ((it.tag as InfoWindowData).type == 0)
                retrieveAddress(it)
        }


        // Must exist before drawBusStopsOnMapCoroutine runs, because that coroutine sets icons and
        // positions on it.
        busStopOptions = MarkerOptions()

        progressUpdate("Aguarde,<br>montando o mapa.")

        launch {
            // The stops are drawn first: their job cancels countDownTimer when it ends, and the
            // location refresh that loadRoutes starts restarts it, so polling goes on afterwards.
            drawBusStopsOnMap().join()
            loadRoutes()
        }

    }

    /**
     * Reverse-geocodes the marker's stored coordinates. Only the first result is used; it is
     * written into the tag's endereco as HTML-style lines and the info window is reopened. An
     * empty or null result leaves the marker unchanged.
     */
    private fun retrieveAddress(it: Marker) {
        val infoWindowData: InfoWindowData = it.tag as InfoWindowData
        val location = Location("sogilfind")
        location.latitude = infoWindowData.lat
        location.longitude = infoWindowData.lng

        SmartLocation.with(this).geocoding()
            .reverse(location) { location, list ->
                if (!list.isNullOrEmpty()) {
                    val contents = list[0]
                    val addr = contents.getAddressLine(0)
                    val city = contents.locality
                    val state = contents.adminArea
                    val country = contents.countryName
                    val postalCode = contents.postalCode
                    infoWindowData.endereco =
                        ("ENDEREÇO" + "<br>" + addr + "<br>" + city + ", " + state + "<br>" + postalCode + "<br>" + country)

                    it.tag = infoWindowData
                    it.showInfoWindow()
                }
            }
    }


    /**
     * Removes the current vehicle marker before the refresh coroutine starts, so a redraw does not
     * leave a duplicate.
     */
    internal fun locationShow() {
        currLocationMarker?.remove()
        launch {
            locationShowCoroutine()
        }

    }

    /**
     * Sums the straight-line distances between consecutive points, in meters. The list must have
     * at least one point, because points[0] throws on an empty list; a single point gives 0.0.
     */
    internal fun getPolylineLength(points: List<Point>):Double{
        var totalDistance = 0.0
        val previous = Location("length")
        previous.latitude = points[0].lat
        previous.longitude = points[0].lng

        for (i in 1 until points.size) {
            val loc = Location("loc").also {
                it.latitude = points[i].lat
                it.longitude = points[i].lng
            }
            val distance = previous.distanceTo(loc)
            totalDistance += distance

            previous.latitude = loc.latitude
            previous.longitude = loc.longitude
        }

        return totalDistance
    }
    /**
     * Distance in meters along fullRoute from its first point to the given position. The method
     * walks the route segments in order, adding the full length of each segment until it reaches
     * the first segment within tol meters of the position. It then adds the distance from that
     * segment's start to the position and stops counting. Example: legs A-B of 100 m and B-C of
     * 200 m, with the position 50 m past B on B-C, give 100 + 50 = 150. If no segment is within
     * tol, the whole route length is returned.
     */
    internal fun getDistanceFromRouteStart(busstop: InfoWindowData,tol:Double): Double {

        val bLoc = Location("location").also {
                it.latitude = busstop.lat
                it.longitude = busstop.lng
            }
        // An empty route yields 0.0 for every position.
        if (fullRoute.isNotEmpty()) {
            var totalDistance = 0.0

            var previous = Location("start").also {
                it.latitude = fullRoute[0].lat
                it.longitude = fullRoute[0].lng
            }
            // Stays true until the first matching segment. return@forEachIndexed only ends the
            // current iteration, so this flag is what stops later segments from being added.
            var isBeforeIt = true
            fullRoute.forEachIndexed{i,it ->
                if(i != 0) {
                    val loc = Location("location").also {
                        it.latitude = fullRoute[i].lat
                        it.longitude = fullRoute[i].lng
                    }

                    val poligon = mutableListOf<LatLng>().apply {
                        add(LatLng(previous.latitude, previous.longitude))
                        add(LatLng(loc.latitude, loc.longitude))
                    }

                    // A non-geodesic check that the position lies within tol meters of the
                    // two-point segment from previous to loc.
                    val isBetween = PolyUtil.isLocationOnPath(
                        LatLng(busstop.lat, busstop.lng),
                        poligon,
                        false,
                        tol
                    )
                    if (!isBetween) {
                        if(isBeforeIt) {
                            totalDistance += previous.distanceTo(loc)
                            previous = loc
                        }
                    } else {
                        if(isBeforeIt) {
                            totalDistance += previous.distanceTo(bLoc)
                            isBeforeIt = false
                            return@forEachIndexed
                        }
                    }
                }
            }
            // Reached both after a match and when the route was walked without one.
            return totalDistance
        } else {
            return 0.0
        }
    }

    /**
     * Runs on IO. The timer start and the progress text are posted to Main, old stop markers are
     * removed, the markers are drawn on Main, and the progress bar and timer are reset at the end.
     * The returned Job lets onMapReady wait for all of this before loadRoutes.
     */
    private fun drawBusStopsOnMap(): Job = launch(Dispatchers.IO) {
        launch(Dispatchers.Main) {
            countDownTimer.start()
            progressUpdate("Aguarde,<br>montando o mapa.")
        }

        // Removal errors are swallowed so a stale marker cannot stop the redraw.
        try {
            busStopMarkerList.forEach {
                it.remove()
            }
        } catch (ignore: Exception) { }

        // Run on the main thread, so the runOnUiThread calls of drawBusStopsOnMapCoroutine add
        // each marker at once, before the shared busStopOptions changes for the next stop; its
        // fetches switch to IO.
        withContext(Dispatchers.Main) { drawBusStopsOnMapCoroutine() }
        // Runs only after drawBusStopsOnMapCoroutine has returned, including its early return when
        // no stops exist.
        launch(Dispatchers.Main) {
            progressHide()
            countDownTimer.cancel()
            findViewById<ProgressBar>(R.id.location_progress).progress = 0
        }
    }

    /**
     * Rebuilds the route polylines from the given point lists. Only routes whose show flag is true
     * when this runs are added, so a hidden route is not drawn at all.
     */
    internal fun drawRoutesOnMap(ida: List<Point>, volta: List<Point>) {
        // Only the tracking list is emptied here; polylines already on the map are not removed by
        // this call.
        polylines.clear()
        // Return route: a 12 px solid line in the redTransparent colour, drawn only when it has
        // points.
        if(showRouteBack && volta.isNotEmpty()) {
            val voltaOptions = PolylineOptions()

            voltaOptions.addAll(volta.map { LatLng(it.lat, it.lng) })
            voltaOptions.width(12f)
            voltaOptions.color(R.color.redTransparent.asColor())
            val polilinha1 = voltaOptions.points

            if (polilinha1.isNotEmpty()) {
                runOnUiThread {
                    polylines.add(mMap.addPolyline(voltaOptions))
                }
            }
        }

        // Outbound route: a 10 px dotted line with 5 px gaps, a square start cap, a round end cap
        // and round joints.
        if(showRouteGo) {
            // An empty outbound list ends the method early, after the return route has been
            // handled.
            if (ida.isEmpty())
                return

            val pattern = listOf(Dot(), Gap(5f))
            val idaOptions = PolylineOptions()

            idaOptions.addAll(ida.map { LatLng(it.lat, it.lng) })
            idaOptions.width(10f).pattern(pattern)
                .startCap(SquareCap())
                .endCap(RoundCap())
                .jointType(JointType.ROUND)
                .color(R.color.colorPrimaryDarkTransparent.asColor())

            val polilinha2 = idaOptions.points

            if (polilinha2.isNotEmpty()) {
                runOnUiThread {
                    polylines.add(mMap.addPolyline(idaOptions))
                }
            }
        }
    }

    /**
     * The activity closes whenever a LocationActivity_LocationStopEvent is delivered.
     */
    @Subscribe
    override fun onEvent(event: LocationActivity_LocationStopEvent) {
        finish()
    }
}

/**
 * Loads the stops into presenter.paradas and adds one marker per stop. The cache is used when a
 * fresh entry exists; otherwise the stops are fetched, offset, snapped to the road and stored in
 * the cache again. It must run on the main thread with mMap and busStopOptions initialised.
 */
suspend fun SogilFindActivity.drawBusStopsOnMapCoroutine() {
    // The cache key combines the company name with an md5 of "paradas" plus the variant id; for
    // example, variantID 42 hashes "paradas42". Each route variant therefore has its own entry.
    val key = app.currentCompany.nameF + "_" + ("paradas${horario.variantID}").md5()
    var stopList: MutableList<Parada>
    // A cache hit fills presenter.paradas first; the condition below decides whether that data is
    // kept or fetched again.
    if (app.cache.containsKey(key)){
        stopList = Gson().fromJson(
            app.cache[key]!!.value,
            object : TypeToken<List<Parada>>() {}.type
        )
        presenter.paradas = stopList
    }

    // Because && binds tighter than ||, the stops are fetched again when there is no entry, when
    // the entry has expired, or when presenter.paradas is empty.
    if(
        app.cache[key] == null ||
        (app.cache[key] != null && app.cache[key]!!.expiresAt < Dates.today.time || presenter.paradas.isEmpty())
    ){
        // The network call runs on IO while the rest of the code stays on the caller's thread.
        withContext(Dispatchers.IO) { presenter.retrieveParadas(horario) }
        // With no stops, the method returns without drawing markers or writing the cache, so the
        // next call tries the fetch again.
        if (presenter.paradas.isEmpty()) return

        // MARK: - Making more accurate stops
        // Stops not heading in direction 1 get a small offset
        // before their coordinates are snapped to the road.
        val coordinatesSnapToRoad = mutableListOf<LatLng>()
        // sortedBy returns a new list holding the same Parada objects. The offsets applied here
        // change the stops inside presenter.paradas as well.
        presenter.paradas.sortedBy { it.sentido }.toMutableList().forEachIndexed { _, parada ->
            var deltaLatitude = 0.0
            var deltaLongitude = 0.0
            if (parada.sentido == 1) {
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop1_12dp.asDrawable()!!)
                )
            } else {
                // "0." + "00009" gives 0.00009, so every stop whose sentido is not 1 is moved
                // 0.00009 degrees south and west.
                deltaLatitude = ("0." + "9".padStart(5, '0')).toDouble() * (-1.0)
                deltaLongitude = ("0." + "9".padStart(5, '0')).toDouble() * (-1.0)
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop2_12dp.asDrawable()!!)
                )
            }
            parada.latitude = parada.latitude + deltaLatitude
            parada.longitude = parada.longitude + deltaLongitude
            coordinatesSnapToRoad.add(LatLng(parada.latitude, parada.longitude))
        }

        // Each coordinate is replaced by the first point returned by snap to road
        coordinatesSnapToRoad.forEachIndexed { index, it ->
            // MARK: - Snap to road means the position to be like in a road and not in the middle of houses
            coordinatesSnapToRoad[index] = withContext(Dispatchers.IO) {
                // Each stop is snapped in its own request, and only the first returned point is
                // kept.
                presenter.snapToRoad(mutableListOf(it))[0]
            }
        }

        // Assign the snapped lat lng to each stop and draw its marker
        presenter.paradas.sortedBy { it.sentido }.toMutableList().forEachIndexed { index, parada ->
            val lng = coordinatesSnapToRoad[index]
            // The sort is stable and presenter.paradas is not changed between the two sorts, so
            // index i here matches the i-th coordinate added in the first pass.
            parada.latitude = coordinatesSnapToRoad[index].latitude
            parada.longitude = coordinatesSnapToRoad[index].longitude
            busStopOptions.position(lng)
            val infoWindowData = InfoWindowData()
            infoWindowData.linha = "${parada.ordem}) ${parada.descricao.tlc()}"
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = parada.latitude
            infoWindowData.lng = parada.longitude
            infoWindowData.type = 1
            runOnUiThread {
                busStopMarker = mMap.addMarker(busStopOptions)
                busStopMarker?.tag = infoWindowData
                busStopMarkerList.add(busStopMarker!!)
            }
        }

        // MARK: - Storing stops in the cache until the end of the day 15 days ahead
        app.cache[key] = CacheBase(
            Dates.today.with(
                hour = 23,
                minute = 59,
                second = 59
            ).addDays(15).time,
            // Written with Gson, the same as the read above, so the @SerializedName keys match.
            Gson().toJson(presenter.paradas)
        )
        // The entry written just above expires at 23:59:59 fifteen days later: stops fetched at
        // any time on day D stay valid until D+15 at 23:59:59. Assigning the map back to
        // app.settings.cache stores the updated cache in the settings.
        app.settings.cache = app.cache
    } else {
        // Cached stops already carry their offset and snapped coordinates, so no network call is
        // made. Each marker starts with the stop2 icon and switches to stop1 when sentido is 1.
        for (parada in presenter.paradas.sortedBy { it.sentido }.toMutableList()) {
            busStopOptions.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop2_12dp.asDrawable()!!))
            if (parada.sentido == 1) {
                busStopOptions.icon(
                    Core.getImageFromDrawable(R.drawable.ic_bus_stop1_12dp.asDrawable()!!)
                )
            }
            val lng = LatLng(parada.latitude, parada.longitude)
            busStopOptions.position(lng)
            val infoWindowData = InfoWindowData()
            infoWindowData.linha = "${parada.ordem}) ${parada.descricao.tlc()}"
            infoWindowData.hora = ""
            infoWindowData.sentido = ""
            infoWindowData.endereco = ""
            infoWindowData.lat = parada.latitude
            infoWindowData.lng = parada.longitude
            infoWindowData.type = 1
            runOnUiThread {
                busStopMarker = mMap.addMarker(busStopOptions)
                busStopMarker?.tag = infoWindowData
                busStopMarkerList.add(busStopMarker!!)
            }
        }
    }
}

/**
 * Requests the position of the schedule's first vehicle. first() throws if horario.cars is empty.
 */
suspend fun SogilFindActivity.loadPositions() {
    val bus = horario.cars.first().id.toString()
    presenter.retrievePosition(bus)
}
