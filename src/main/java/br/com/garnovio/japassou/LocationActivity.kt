/*
 * Shows a map of a shared location together with its trip details. onCreate asks for the map
 * asynchronously, writes the user uid into the app's shared data, fills the text views from that
 * data and wires the buttons. Location updates arrive as event-bus events and go through
 * locationShow, which redraws a single marker and the status texts; it needs onMapReady to have
 * run first, because that is where mMap and markerOptions are set. A stop event finishes the
 * activity.
 */
package br.com.garnovio.japassou

import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.events.LocationActivity_LocationUpdateEvent
import br.com.garnovio.japassou.extensions.asDateString
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.services.LocationService
import br.com.garnovio.japassou.util.Core
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.greenrobot.eventbus.Subscribe

class LocationActivity : AppParentCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    /**
     * Starts as an empty SharedData and is pointed at app.internal.sharedData in onCreate, before
     * initViews reads it.
     */
    var sd = SharedData()
    /**
     * The one marker on the map; each update removes it before adding the new one, so only the
     * latest position is drawn.
     */
    private var currLocationMarker: Marker? = null
    lateinit var markerIcon: BitmapDescriptor
    /**
     * Makes the camera fly to the first position only, so later updates leave the camera wherever
     * the user has moved it.
     */
    var firstTime = true
    private var markerPoints: ArrayList<LatLng>? = null
    /**
     * Created in onMapReady and reused on every update, with only its icon and position changed.
     */
    lateinit var markerOptions: MarkerOptions
    lateinit var locationDrawable: Drawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        //pega o fragment do mapa
        val mapFragment = supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
        // onMapReady is called later, so mMap is not usable when onCreate returns.
        mapFragment.getMapAsync(this)
        //declara ArrayList
        markerPoints = ArrayList()

        // Set before sd is taken so that sd also carries the uid.
        app.internal.sharedData.user = app.user.uid

        sd = app.internal.sharedData

        initViews()
        initListeners()
    }

    //init views etc
    private fun initViews() {
        findViewById<TextView>(R.id.location_company).text = sd.company
        findViewById<TextView>(R.id.location_service).text = sd.serviceF
        findViewById<TextView>(R.id.location_direction).text = sd.direction
        findViewById<TextView>(R.id.location_line).text = sd.line
        findViewById<TextView>(R.id.location_hour).text = sd.hour
        // Placeholders stay until the first update event fills in the address and the last-seen
        // time.
        findViewById<TextView>(R.id.location_address).text = "Aguarde..."
        findViewById<TextView>(R.id.location_timeout).text = "..."
        findViewById<ImageView>(R.id.location_btn_share_cancel).show()
        findViewById<LinearLayout>(R.id.location_info_container).show()

        findViewById<ImageView>(R.id.location_btn_negativate).hide()
        findViewById<TextView>(R.id.location_itinerario_info).hide()
        findViewById<ProgressBar>(R.id.location_progress).hide()
    }

    //inicializa os listeners
    private fun initListeners() {
        findViewById<ImageView>(R.id.location_btn_back).setOnClickListener { view ->
            finish()
        }
        // Only sends the stop action to LocationService; the activity itself is finished by the
        // stop-event handler below.
        findViewById<ImageView>(R.id.location_btn_share_cancel).setOnClickListener { view ->
            val intent = Intent(this@LocationActivity, LocationService::class.java)
            intent.action = "br.com.garnovio.japassou.action.stop"
            startService(intent)
        }
        findViewById<ImageView>(R.id.location_btn_info_toggle).setOnClickListener { view ->
            val ll = findViewById<LinearLayout>(R.id.location_info_container)

            // A hidden panel shows the up arrow and a visible one shows the down arrow.
            if (ll.isShown) {
                ll.hide()
                findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                ll.show()
                findViewById<ImageView>(R.id.location_btn_info_toggle).setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        //limpa o mapa para depois inserir o que nos interessa
        googleMap.clear()
        // Top padding of 56dp moves the map's controls and centre below that band.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        // Both corners are the same point, so the bounds shrink to it and only set the camera
        // centre; zoomTo(15f) then sets the zoom.
        val latLng = LatLng(-30.027539, -51.228092)
        val latLng2 = LatLng(-30.027539, -51.228092)
        val builder = LatLngBounds.Builder()
        val bounds = builder
                .include(latLng)
                .include(latLng2)
                .build()

        val point = Point()
        windowManager.defaultDisplay.getSize(point)

        // The overload with explicit size (screen width, 250px high, 30px padding) does not need
        // the map view to be laid out yet.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, point.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
        markerOptions = MarkerOptions()
    }

    //seta a localizao
    private fun locationShow(sd: SharedData) {
        // An update that comes before onMapReady has no map to draw on yet.
        if (!::mMap.isInitialized) return
        // Removing the old marker first stops earlier positions from piling up on the map.
        if (currLocationMarker != null) {
            currLocationMarker?.remove()
        }

        // The !! throws if asDrawable gives null for the sharer's drawable.
        locationDrawable = sd.sharedByDrawable.asDrawable()!!

        markerIcon = Core.getImageFromDrawable(locationDrawable)
        markerOptions.icon(markerIcon)

        //Place current location marker
        val curr = LatLng(sd.location.latitude, sd.location.longitude)
        markerOptions.position(curr)
        currLocationMarker = mMap.addMarker(markerOptions)

        // The first update animates to zoom 16 with a 60-degree tilt, and the flag is then
        // cleared.
        if (firstTime) {
            //move map camera
            val cameraPosition = CameraPosition.Builder()
                    .target(curr)
                    .zoom(16f)
                    .tilt(60f)
                    .build()
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            firstTime = false
        }


        findViewById<TextView>(R.id.location_activity).text = sd.activityF
        findViewById<TextView>(R.id.location_address).text = sd.address
        // The pattern gives day/month/year with 24-hour time, and asHtml turns the strong tag into
        // bold text.
        findViewById<TextView>(R.id.location_timeout).text = "Último: <strong>${sd.timeout.asDateString("dd/MM/yyyy HH:mm:ss")}</strong>".asHtml()
    }

    /**
     * The update event carries the SharedData used to redraw.
     */
    @Subscribe
    override fun onEvent(event: LocationActivity_LocationUpdateEvent) = locationShow(event.arg)

    @Subscribe
    override fun onEvent(event: LocationActivity_LocationStopEvent) {
        // The parent's handling runs first, and then the screen is closed.
        super.onEvent(event)
        finish()
    }
}
