/*
 * Shows a bus line's itinerary on a Google map. The activity reads a company name and line data
 * from its intent and waits for the map. It then asks the current company's presenter for that
 * company's route data and draws it with one of several drawing methods. onMapReady assigns mMap
 * and registers the callbacks, so every drawing method runs only after the map exists. Some
 * methods draw a JSON or encoded track directly, while cmt and transcal request Google Directions
 * routes on a background thread and draw the joined result on the UI thread. Each polyline added
 * goes into polylines, which the lifecycle methods hide, show and remove, and a progress overlay
 * covers the load until a drawing method or an error path hides it.
 */
package br.com.garnovio.japassou

import android.graphics.Point
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.traversal.models.mobilibus.Itinerario
import br.com.garnovio.japassou.empresas.visate.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.DataParser
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Track
import br.com.garnovio.japassou.mvp.CompanyPresenter
import br.com.garnovio.japassou.util.Core
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand back the map; all route
 * loading starts from that callback rather than from onCreate.
 */
class RoutesActivity : AppParentCompatActivity(), OnMapReadyCallback {

    /**
     * Set only in onMapReady. The drawing methods use it unguarded, which works because they are
     * invoked from presenter callbacks registered inside onMapReady, after the assignment.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Used only inside doAsync blocks to fetch Directions responses, and its retrieveData result
     * is used directly as the response text.
     */
    private var presenter = CompanyPresenter()
    /**
     * Each polyline added by a drawing method is appended here so that onStart, onStop and
     * onBackPressed can show, hide or remove it. The methods that call clear() drop earlier
     * references without removing those lines from the map.
     */
    private var polylines: MutableList<Polyline> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
        // The map arrives later in onMapReady, and nothing route-related happens before then.
        mapFragment.getMapAsync(this)

        initViews()
        initListeners()
    }

    /**
     * Puts the layout in its route-viewing state: the itinerary label is visible, and the action
     * buttons and the info container are hidden.
     */
    fun initViews() {
        findViewById<TextView>(R.id.location_itinerario_info).show()

        findViewById<ImageView>(R.id.location_btn_negativate).hide()
        findViewById<ImageView>(R.id.location_btn_share_cancel).hide()

        findViewById<LinearLayout>(R.id.location_info_container).hide()
        app.internal.fromNotification = false
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.location_btn_back).setOnClickListener {
            finish()
        }

        // Toggles the itinerary label based on isShown at the moment of the click; the icon shows
        // an up arrow while the label is hidden and a down arrow while it is visible.
        findViewById<ImageView>(R.id.location_btn_info_toggle).setOnClickListener {
            if (findViewById<TextView>(R.id.location_itinerario_info).isShown) {
                findViewById<TextView>(R.id.location_itinerario_info).hide()
                findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                findViewById<TextView>(R.id.location_itinerario_info).show()
                findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Shows again the routes hidden while the activity was stopped.
        polylines.forEach { polyline -> polyline.isVisible = true }
    }

    override fun onStop() {
        // Hides the drawn routes on the map while the activity is stopped.
        polylines.forEach { polyline -> polyline.isVisible = false }
        super.onStop()
    }

    override fun onBackPressed() {
        // Removes the lines from the map itself, rather than only hiding them, before the default
        // back handling finishes the activity.
        polylines.forEach { polyline -> polyline.remove() }
        super.onBackPressed()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Starts drawing from an empty map.
        mMap.clear()

        // Reserves 56 dp at the top of the map, so the controls and the camera fitting used by the
        // drawing methods work within the area below it.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isZoomGesturesEnabled = true
        mMap.uiSettings.isTiltGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = true

        // The overlay stays up until a drawing method, the catch block or the null-company exit
        // calls progressHide.
        progressShow("Aguarde,<br>descobrindo itinerário...")

        var company = intent.getStringExtra("company")
        val linha = intent.getStringExtra("linha")
        // Without a company no presenter can be chosen, so the activity reports this and closes;
        // the return also skips setting the label.
        if (company == null) {
            progressHide()
            Toast.makeText(this, "Não foi possível verificar a rota agora. Tente mais tarde.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Any exception while choosing or starting the loader ends up in the catch block, for
        // example a missing extra hit by !! or a presenter of another type failing the cast.
        try {
            // Each branch casts the current company's presenter to that company's own
            // HorariosPresenter type and passes the matching drawing method as the callback.
            // visate, vimsa, transbus and stadtbus all send lineID and variantID and draw with
            // drawMobilibusPath. A company value with no branch draws nothing.
            when (company.tlc()) {
                "visate" -> {
                    (app.currentCompany.pres() as HorariosPresenter).retrieveMaps(intent.getStringExtra("lineID")!!, intent.getStringExtra("variantID")!!) { drawMobilibusPath(it) }
                }
                "cmt" -> {
                    val sentido = intent.getStringExtra("sentido")!!
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosPresenter).retrieveItinerarios { drawCmtPath(it) }
                }
                "teu" -> {
                    val sentido = intent.getStringExtra("sentido")
                    val cidade = intent.getStringExtra("cidade")
                    // For teu the label also shows the city; with company teu and cidade X, the
                    // first part of the label becomes teu | X.
                    company = "$company | $cidade"
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.teu.mvp.HorariosPresenter).retrieveMaps { drawTeuPath(it) }
                }
                "sogal" -> {
                    val lineID = intent.getStringExtra("lineID")!!
                    val sentido = intent.getStringExtra("sentido")!!
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.sogal.mvp.HorariosPresenter).retrieveMaps(lineID) { drawSogalPath(it) }
                }
                "sogil" -> {
                    // value selects what to fetch, and sentido is forwarded as the direction
                    // filter of drawSogilPath, which receives the callback result unwrapped with
                    // !!.
                    val value = intent.getStringExtra("value")!!
                    val sentido = intent.getStringExtra("sentido")!!
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.sogil.mvp.HorariosPresenter).retrieveMaps(value) { drawSogilPath(it!!, sentido) }
                }
                "vimsa" -> {
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.vimsa.mvp.HorariosPresenter).retrieveMaps(intent.getStringExtra("lineID")!!, intent.getStringExtra("variantID")!!) { drawMobilibusPath(it) }
                }
                "transbus" -> {
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.transbus.mvp.HorariosPresenter).retrieveMaps(intent.getStringExtra("lineID")!!, intent.getStringExtra("variantID")!!) { drawMobilibusPath(it) }
                }
                "transcal" -> {
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.transcal.mvp.HorariosPresenter).retrieveMaps(intent.getStringExtra("sentido")!!) { drawTranscalPath(it) }
                }
                "stadtbus" -> {
                    (app.currentCompany.pres() as br.com.garnovio.japassou.empresas.stadtbus.mvp.HorariosPresenter).retrieveMaps(intent.getStringExtra("lineID")!!, intent.getStringExtra("variantID")!!) { drawMobilibusPath(it) }
                }
            }
        } catch (e: java.lang.Exception) {
            // The error is recorded and the user is warned with the exception message. The
            // activity stays open, and the label below is still set.
            App.invoke().crashlytics.recordException(e)
            toastyShow("w", "Ops, houve um problema ao obter a rota, tente mais tarde.<br><br>${e.message}")
            progressHide()
        }

        // The label is company followed, when linha is non-empty, by a line break and linha passed
        // through tuc(). An empty linha appends nothing, so company cmt with an empty linha gives
        // just cmt. asHtml renders the <br> as a line break.
        findViewById<TextView>(R.id.location_itinerario_info).text = "$company${if (linha!!.isNotEmpty()) "<br>${linha.tuc()}" else linha}".asHtml()
    }

    /**
     * Builds the cmt itinerary by asking the Directions service for a route between consecutive
     * Route entries and joining every returned segment into one polyline.
     */
    private fun drawCmtPath(iti: List<Route>) {
        // Before any route is known, the camera is fitted to a single fixed point and then zoomed
        // to 11.
        var defaultLocation = LatLngBounds.Builder().include(LatLng(-30.027539, -51.228092)).include(LatLng(-30.027539, -51.228092)).build()
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        var width: Int = size.x
        // Camera fitting uses the full screen width, a fixed 250 px height and 30 px padding;
        // every drawing method uses the same values.
        var height: Int = 250

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(defaultLocation, width, height, 30))

        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
        // Network calls must not run on the main thread, so fetching and parsing happen in doAsync
        // and only the map update is posted back with uiThread.
        doAsync {
            // Routes are taken in pairs, and from the second pair on each request starts at the
            // previous pair's last entry so that the segments connect. For five entries A to E the
            // pairs are [A,B], [C,D] and [E], and the requests go A to B, B to D and D to E.
            val grups = iti.chunked(2) { it.toMutableList() }.toMutableList()
            // One PolylineOptions collects all the segments, so a single polyline is drawn at the
            // end.
            val path = PolylineOptions()
            for (x in 0 until grups.size) {
                val origem = grups[x].first()
                var dest = grups[x].last()
                var orig = origem

                if (x > 0) {
                    orig = grups[x - 1].last()
                    dest = grups[x].last()
                }

                // Each request passes an empty waypoint string, so only the two endpoints shape
                // the route.
                val url = getUrl(orig, dest, "", getString(R.string.google_maps_direction_key))
                val str_response = presenter.retrieveData(url)

                var routes: MutableList<MutableList<HashMap<String, String>>>? = null
                // A response that cannot be parsed becomes an empty route list; that segment adds
                // no points, and the loop moves on to the next request.
                try {
                    val parser = DataParser()
                    routes = parser.parse(JSONObject(str_response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    routes = arrayListOf()
                }
                // Each parsed route is a list of maps whose lat and lng entries hold decimal
                // strings; these become LatLng points and are appended in order.
                for (i in 0 until routes!!.size) {
                    val points = ArrayList<LatLng>()
                    // Lista de Hashs Lat/Lng
                    val path2 = routes[i]

                    for (j in 0 until path2.size) {
                        val point: HashMap<String, String> = path2[j]
                        val lat = point["lat"]?.toDouble()
                        val lng = point["lng"]?.toDouble()
                        points.add(LatLng(lat!!, lng!!))
                    }
                    path.addAll(points)
                    path.width(10f)
                    path.color(R.color.colorPrimaryDarkTransparent.asColor())
                }

                // Short pause between consecutive Directions requests.
                Thread.sleep(10)
            }

            uiThread {
                progressHide()

                // If every request failed or returned nothing, no polyline is added and the user
                // is told the coordinates may be unavailable.
                if (path.points.isNotEmpty())
                    polylines.add(mMap.addPolyline(path))
                else
                    toastyShow("i", "As coordenadas geográficas do itinerário podem não estar disponíveis no site. Tente mais tarde.")
            }
        }
    }

    /**
     * The trilha entry holds the track as JSON, and an empty string means there is none. In that
     * case nothing is drawn and only the overlay is hidden; a missing trilha key throws at !!.
     */
    private fun drawSogalPath(iti: Map<String, String>) {
        mMap.isMyLocationEnabled = true

        val track = when {
            iti["trilha"]!! == "" -> null
            else -> json.decodeFromString<Track?>(iti["trilha"]!!)
        }

        track?.let {
            it.points?.let {
                val rectOptions = PolylineOptions()
                    .width(14f)
                    .color(R.color.redTransparent.asColor())

                // The camera is fitted to the first and last points only and then zoomed to 13
                // around their midpoint, so points between them can fall outside the first view.
                val markerP1 = LatLng(it.first().lat, it.first().lng)
                val markerP2 = LatLng(it.last().lat, it.last().lng)

                val bounds = LatLngBounds.Builder().include(markerP1).include(markerP2).build()

                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                val width: Int = size.x
                val height: Int = 250

                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))
                mMap.animateCamera(CameraUpdateFactory.zoomTo(13f))

                it.forEach { p ->
                    run {
                        rectOptions.add(LatLng(p.lat, p.lng))
                    }
                }

                // Only the list is emptied; lines drawn earlier stay on the map, and the lifecycle
                // methods will reach only the line added below.
                polylines.clear()

                if (rectOptions.points.isNotEmpty()) {
                    // Get back the mutable Polyline
                    val polyline: Polyline = mMap.addPolyline(rectOptions)
                    polylines.add(polyline)
                }
            }
        }

        // Reached whether or not a track or points existed.
        progressHide()
    }

    /**
     * Transcal data arrives as a list of coordinates; an empty list shows a message and closes the
     * activity when the toast callback runs.
     */
    private fun drawTranscalPath(iti: List<LatLng>) {
        if (iti.isEmpty()) {
            toastyShow("i", "As coordenadas geográficas do itinerário não estão disponíveis no site. Tente mais tarde.") {
                finish()
            }
            return
        }
        val bounds = if (iti.isEmpty())
            LatLngBounds.Builder().include(LatLng(-30.027539, -51.228092)).include(LatLng(-30.027539, -51.228092)).build()
        else LatLngBounds.Builder().include(iti.first()).include(iti.last()).build()

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        val height: Int = 250

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))

        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))

        doAsync {
            // Points are grouped in eights, and each group becomes the pass-through waypoints of
            // one Directions request. For example, 20 points give groups of 8, 8 and 4 and so
            // three requests, each going from the previous group's last point to its own last
            // point.
            val grups = iti.chunked(8) { it.toMutableList() }.toMutableList()
            val path = PolylineOptions()

            for (x in 0 until grups.size) {
                val points = mutableListOf<String>()
                for (y in 0 until grups[x].size) {
                    points.add(grups[x][y].latitude.toString() + "," + grups[x][y].longitude.toString())
                }
                // Two points give via:lat1,lng1|via:lat2,lng2; the via: prefix makes the
                // Directions API route through a point without treating it as a stop.
                val waypoints = points.joinToString(prefix = "via:", separator = "|via:")

                val origem = grups[x].first()
                var dest = grups[x].last()
                var orig = origem

                if (x > 0) {
                    orig = grups[x - 1].last()
                    dest = grups[x].last()
                }

                // The API key comes from a string resource.
                val url = getUrl(orig, dest, waypoints, getString(R.string.google_maps_direction_key))
                val str_response = presenter.retrieveData(url)

                var routes: MutableList<MutableList<HashMap<String, String>>>? = null
                try {
                    val parser = DataParser()
                    routes = parser.parse(JSONObject(str_response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    routes = arrayListOf()
                }
                // Segments are appended in request order, so the polyline follows the groups in
                // sequence.
                for (i in 0 until routes!!.size) {
                    val points = ArrayList<LatLng>()
                    // Lista de Hashs Lat/Lng
                    val path2 = routes[i]

                    for (j in 0 until path2.size) {
                        val point: HashMap<String, String> = path2[j]
                        val lat = point["lat"]?.toDouble()
                        val lng = point["lng"]?.toDouble()
                        points.add(LatLng(lat!!, lng!!))
                    }
                    path.addAll(points)
                    path.width(10f)
                    path.color(R.color.colorPrimaryDarkTransparent.asColor())
                }

                Thread.sleep(10)
            }

            uiThread {
                progressHide()

                if (path.points.isNotEmpty())
                    polylines.add(mMap.addPolyline(path))
                else
                    toastyShow("i", "As coordenadas geográficas do itinerário podem não estar disponíveis no site. Tente mais tarde.")
            }
        }
    }

    /**
     * Works like drawSogalPath, but draws only the track points whose direction equals the given
     * direction. If none match, nothing is drawn, although the overlay is still hidden.
     */
    private fun drawSogilPath(iti: Map<String, String>, direction: String) {
        mMap.isMyLocationEnabled = true
        val track = when {
            iti["trilha"]!! == "" -> null
            else -> json.decodeFromString<Track?>(iti["trilha"]!!)
        }

        track?.let {
            it.points?.let {
                // The filter keeps the matching points in their original order; their first and
                // last entries then set the camera.
                val direcoes = it.filter { it.direction == direction }
                if (direcoes.isNotEmpty()) {
                    val rectOptions = PolylineOptions()
                        .width(14f)
                        .color(R.color.redTransparent.asColor())

                    val markerP1 = LatLng(direcoes.first().lat, direcoes.first().lng)
                    val markerP2 = LatLng(direcoes.last().lat, direcoes.last().lng)

                    val bounds = LatLngBounds.Builder().include(markerP1).include(markerP2).build()

                    val display = windowManager.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    val width: Int = size.x
                    val height: Int = 250

                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13f))

                    direcoes.forEach { p ->
                        run {
                            rectOptions.add(LatLng(p.lat, p.lng))
                        }
                    }

                    polylines.clear()

                    if (rectOptions.points.isNotEmpty()) {
                        // Get back the mutable Polyline
                        val polyline: Polyline = mMap.addPolyline(rectOptions)
                        polylines.add(polyline)
                    }
                }
            }
        }

        progressHide()
    }

    /**
     * Takes ready coordinate lists: the outbound list is required and drawn dotted, and the
     * optional return list is drawn solid red.
     */
    private fun drawSogilPath(ida: List<LatLng>, volta: List<LatLng>? = null) {
        if (ida.isEmpty()) {
            toastyShow("i", "As coordenadas geográficas do itinerário não estão disponíveis no site. Tente mais tarde.") {
                finish()
            }
            return
        }
        val bounds = LatLngBounds.Builder().include(ida.first()).include(ida.last()).build()

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        val height: Int = 250

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))

        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))

        // Create a stroke pattern of a gap followed by a dot.
        val pattern = listOf<PatternItem>(Gap(5f), Dot())

        // The outbound line combines the dot pattern with the primary dark color, so it stays
        // distinct from the red return line.
        val idaOptions = PolylineOptions()
        idaOptions.addAll(ida)
        idaOptions.width(12f)
        idaOptions.pattern(pattern)
        idaOptions.color(R.color.colorPrimaryDarkTransparent.asColor())

        if (idaOptions.points.isNotEmpty())
            polylines.add(mMap.addPolyline(idaOptions))

        // With volta null only the outbound line is drawn, and an empty volta list adds nothing.
        volta?.let {
            val voltaOptions = PolylineOptions()
            voltaOptions.addAll(it)
            voltaOptions.width(12f)
            voltaOptions.color(R.color.redTransparent.asColor())

            if (voltaOptions.points.isNotEmpty())
                polylines.add(mMap.addPolyline(voltaOptions))
        }

        progressHide()
    }

    /**
     * Draws an itinerary whose path is an encoded polyline string and whose stops carry
     * coordinates. Here the first and last stops, not the ends of the path, set the camera.
     */
    private fun drawTransbusPath(iti: Itinerario) {
        val markerP1 = LatLng(iti.stops.first().lat, iti.stops.first().lng)
        val markerP2 = LatLng(iti.stops.last().lat, iti.stops.last().lng)

        val bounds = LatLngBounds.Builder().include(markerP1).include(markerP2).build()

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        val height: Int = 250

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(13f))

        mMap.isMyLocationEnabled = true
        polylines.clear()

        // PolyUtil.decode expands the encoded polyline string into LatLng points.
        val points = PolyUtil.decode(iti.path)
        val path = PolylineOptions()
            .addAll(points)
            .width(14f)
            .color(R.color.redTransparent.asColor())

        // One MarkerOptions is reused. Each addMarker call creates a separate marker from the
        // options' current position, so every stop gets its own marker with the bus-stop icon.
        val msp = MarkerOptions()
        msp.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop_10dp.asDrawable()!!))
        iti.stops.forEach {
            msp.position(LatLng(it.lat, it.lng))
            mMap.addMarker(msp)
        }

        if (path.points.isNotEmpty()) {
            // Get back the mutable Polyline
            val polyline: Polyline = mMap.addPolyline(path)
            polylines.add(polyline)
        }

        progressHide()
    }

    /**
     * Handles the payload shared by several companies. trilha holds a track with an encoded path
     * and parada holds stops, both as JSON, and an empty string means absent; stops can therefore
     * be drawn without a track and a track without stops.
     */
    private fun drawMobilibusPath(iti: Map<String, String>) {
        mMap.isMyLocationEnabled = true

        val track = when {
            iti["trilha"]!! == "" -> null
            else -> json.decodeFromString<Track?>(iti["trilha"]!!)
        }

        val stop = when {
            iti["parada"]!! == "" -> null
            else -> json.decodeFromString<br.com.garnovio.japassou.models.backend.Stop?>(iti["parada"]!!)
        }

        track?.let {
            // The ends of the decoded path fit the camera before the zoom to 13.
            val points = PolyUtil.decode(it.path)
            val path = PolylineOptions()
                .addAll(points)
                .width(14f)
                .color(R.color.redTransparent.asColor())

            val markerP1 = LatLng(points.first().latitude, points.first().longitude)
            val markerP2 = LatLng(points.last().latitude, points.last().longitude)

            val bounds = LatLngBounds.Builder().include(markerP1).include(markerP2).build()

            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width: Int = size.x
            val height: Int = 250

            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))
            mMap.animateCamera(CameraUpdateFactory.zoomTo(13f))

            polylines.clear()

            if (path.points.isNotEmpty()) {
                // Get back the mutable Polyline
                val polyline: Polyline = mMap.addPolyline(path)
                polylines.add(polyline)
            }
        }

        val msp = MarkerOptions()
        msp.icon(Core.getImageFromDrawable(R.drawable.ic_bus_stop_10dp.asDrawable()!!))
        // Adds a marker for every point in the stop data, reusing one MarkerOptions in the same
        // way drawTransbusPath does.
        stop?.let {
            it.points?.forEach { p ->
                msp.position(LatLng(p.lat, p.lng))
                mMap.addMarker(msp)
            }
        }

        progressHide()
    }

    /**
     * Draws the TEU coordinate list as one solid line; an empty list ends the activity after the
     * message, as in drawTranscalPath.
     */
    private fun drawTeuPath(iti: List<LatLng>) {
        if (iti.isEmpty()) {
            toastyShow("i", "As coordenadas geográficas do itinerário não estão disponíveis no site. Tente mais tarde.") {
                finish()
            }
            return
        }
        val bounds = LatLngBounds.Builder().include(iti.first()).include(iti.last()).build()

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        val height: Int = 250

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 30))

        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))

        mMap.isMyLocationEnabled = true

        val pattern = listOf<PatternItem>(Gap(5f), Dot())
        val idaOptions = PolylineOptions()
        idaOptions.addAll(iti)
        idaOptions.width(12f)
        idaOptions.color(R.color.colorPrimaryDarkTransparent.asColor())

        if (idaOptions.points.isNotEmpty())
            polylines.add(mMap.addPolyline(idaOptions))

        progressHide()
    }

    /**
     * Builds a Directions API request with JSON output. origin and dest accept a LatLng, written
     * as latitude,longitude, or a String used as is, and any other type gives an empty fragment.
     * Waypoints, when present, come first. For example, LatLng(1.0, 2.0), destination X, no
     * waypoints and key k give the query origin=1.0,2.0&destination=X&sensor=false&key=k after the
     * directions/json path.
     */
    fun getUrl(origin: Any?, dest: Any?, waypoints: String, key: String): String {
        // Origin of route
        val str_origin = when (origin) {
            is LatLng -> "origin=" + origin.latitude + "," + origin.longitude
            is String -> "origin=" + origin
            else -> ""
        }

        // Destination of route
        val str_dest = when (dest) {
            is LatLng -> "destination=" + dest.latitude + "," + dest.longitude
            is String -> "destination=" + dest
            else -> ""
        }

        // Building the parameters to the web service
        val parameters = if (waypoints.isNotEmpty())
            "waypoints=" + waypoints + "&$str_origin&$str_dest&sensor=false&key=$key"
        else
            "$str_origin&$str_dest&sensor=false&key=$key"

        // Output format
        val output = "json"

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/$output?$parameters"
    }
}
