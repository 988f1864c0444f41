/*
 * Shows the current company's rail route on a map as a dashed polyline, with one train marker per
 * station; tapping a marker opens its info window, and tapping the window opens the station's URL
 * in a browser. onCreate requests the map asynchronously and loads the company's presenter, and it
 * shows a waiting message. When the map is ready, onMapReady configures it, centers the camera and
 * builds a shared marker template. It then draws the path and the stations, and hides the progress
 * message at the end. mMap and markerOptions are lateinit, so they can only be used after
 * onMapReady.
 */
package br.com.garnovio.japassou.empresas.trensurb

import android.graphics.Point
import android.os.Bundle

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.trensurb.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.util.Core

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import kotlinx.android.synthetic.main.activity_location.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.anko.browse

class TrensurbFindActivity : BaseViewActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mMap: GoogleMap
    /**
     * One options object is reused for every station, so all markers share its icon, and only the
     * position changes before each addMarker call.
     */
    private lateinit var markerOptions: MarkerOptions
    private var stationList: MutableList<Marker> = mutableListOf()
    /**
     * Each entry is removed from the map in onStop and onBackPressed.
     */
    var polylines: MutableList<Polyline> = ArrayList()
    /**
     * This default instance is replaced in onCreate; the cast there throws ClassCastException if
     * the current company's presenter is not a HorariosPresenter.
     */
    private var presenter: HorariosPresenter = HorariosPresenter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.location_map) as SupportMapFragment

        // No drawing happens here, because all map work waits for onMapReady.
        mapFragment.getMapAsync(this)
        // The path and station drawing read paths and stations from this presenter, so it is
        // swapped in here in onCreate.
        presenter = app.currentCompany.pres() as HorariosPresenter
        presenter.key = R.string.google_maps_direction_key.asString()

        initViews()
        initListeners()
    }

    fun initViews() {

        location_itinerario_info.text = app.currentCompany.name.tuc().toString()
        location_itinerario_info.show()

        location_btn_options.hide()
        location_progress.hide()
        location_btn_negativate.hide()
        location_btn_share_cancel.hide()

        location_info_container.hide()

        // This message stays up until drawStationsOnMap calls progressHide.
        progressShow("Aguardando mapa ficar pronto...")

    }

    private fun initListeners() {
        location_btn_back.setOnClickListener {
            finish()
        }

        // The arrow points down while the info text is visible and up while it is hidden.
        location_btn_info_toggle.setOnClickListener {

            if (location_itinerario_info.isShown) {
                location_itinerario_info.hide()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                location_itinerario_info.show()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }

        }
    }

    override fun onStop() {
        polylines.forEach { it.remove() }
        super.onStop()
    }

    override fun onBackPressed() {
        polylines.forEach { it.remove() }
        super.onBackPressed()
    }

    private fun setupMap() {

        mMap.isBuildingsEnabled = false
        mMap.isIndoorEnabled = false
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isZoomGesturesEnabled = true
        mMap.uiSettings.isTiltGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = true

    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Removes any markers and shapes already on the map before drawing again.
        googleMap.clear()

        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        setupMap()

        val home = LatLng(-29.90078, -51.18118)

        // The bounds hold a single point, so newLatLngBounds centers on it using the screen width,
        // a 250 px height and 30 px padding; zoomTo(11f) then animates to the final zoom.
        val builder = LatLngBounds.Builder().include(home).build()
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder, point.x, 250, 30))

        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))

        // Enabling the location layer needs the location permission; without it the maps API
        // throws SecurityException.
        mMap.isMyLocationEnabled = true

        markerOptions = MarkerOptions()

        markerOptions.icon(Core.getImageFromDrawable(R.drawable.ic_train_black_24dp.asDrawable()!!, 70))


        progressUpdate("Aguarde,<br>montando o mapa.")

        mMap.setOnMarkerClickListener { marker ->

            marker.showInfoWindow()
            // Returning true consumes the click, so the default camera move does not run and the
            // info window is shown explicitly.
            true
        }

        // The marker tag holds the station URL
        mMap.setOnInfoWindowClickListener { marker ->
            val url = marker.tag as String
            browse(url)
        }

        drawPathOnMap()
        drawStationsOnMap()

    }

    private fun drawPathOnMap() {
        val gap = Gap(5f)
        val lineRemote = Dash(2f)
        // The line repeats a 2 px dash followed by a 5 px gap.
        val patternLine = listOf(lineRemote, gap)


        val polylineOptions = PolylineOptions()
        // Points keep the presenter's order; an empty list gives a polyline with nothing visible.
        val points = presenter.paths.map { LatLng(it.lat, it.lng) }
        polylineOptions.addAll(points)
        polylineOptions.width(16f)
        polylineOptions.pattern(patternLine)
        polylineOptions.color(R.color.blackTransparent.asColor())
        mMap.addPolyline(polylineOptions)

    }

    /**
     * Runs as a coroutine from the base activity, and the progress message is hidden only after
     * every station marker is added.
     */
    private fun drawStationsOnMap() : Job = launch {

        presenter.stations.forEach { estacao ->
            val latLng = LatLng(estacao.lat, estacao.lng)
            markerOptions.position(latLng)
            val newMarker: Marker? = mMap.addMarker(markerOptions)
            newMarker?.title = "Estação ${estacao.name.tuc()}"
            newMarker?.snippet = "clique aqui"
            newMarker?.tag = estacao.url
            // The !! throws NullPointerException if addMarker returned null.
            stationList.add(newMarker!!)
        }
        progressHide()
    }

}
