/*
 * Shows on a map where a shared line was last reported and refreshes it on a repeating countdown.
 * onCreate takes the shared record from app.internal.foundData, fills the header texts and wires
 * the buttons. onResume builds the timer, whose finish asks the presenter for fresh data. The
 * presenter answers through shareUpdate, which either ends the screen when nothing came back or
 * redraws the marker and restarts the timer. The timer only starts once the map exists, so the
 * first fetch waits for onMapReady.
 */
package br.com.garnovio.japassou

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer

import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.extensions.asDateString
import br.com.garnovio.japassou.extensions.asDrawable
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asMillis
import br.com.garnovio.japassou.extensions.dpToPx
import br.com.garnovio.japassou.extensions.h
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.models.FoundData
import br.com.garnovio.japassou.models.FoundUserData
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.mvp.FindPresenter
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

import io.nlopez.smartlocation.SmartLocation

import java.util.Date

import kotlinx.android.synthetic.main.activity_location.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class FindActivity : BaseViewActivity(), OnMapReadyCallback {
    /**
     * A LocationActivity_LocationStopEvent closes the screen, including the one that shareUpdate
     * posts itself.
     */
    @Subscribe
    override fun onEvent(event: LocationActivity_LocationStopEvent) {
        finish()
    }

    private lateinit var presenter: FindPresenter

    private lateinit var mMap: GoogleMap
    lateinit var markerOptions: MarkerOptions
    private lateinit var MarkerPoints: ArrayList<LatLng>
    var sd: SharedData = SharedData()
    lateinit var countDownTimer: CountDownTimer
    /**
     * Set on the first presenter reply; until then the negative button refuses to act.
     */
    var retrieved = false
    /**
     * Kept so each refresh removes the previous marker before adding the new one.
     */
    private var currLocationMarker: Marker? = null

    /**
     * The camera jumps to the shared position only on the first result, so later refreshes leave
     * the user's panning alone.
     */
    var firstTime = true
    /**
     * Keys of the chosen user's negativates; sd.user appearing here blocks a second negative.
     */
    var nl: List<String> = mutableListOf()

    lateinit var markerIcon: BitmapDescriptor
    lateinit var locationDrawable: Drawable

    @get:JvmName("getUser_2")
    var user: String = ""
    var info: FoundUserData = FoundUserData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        (supportFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment).getMapAsync(this)
        MarkerPoints = ArrayList()
        sd = app.internal.foundData
        presenter = FindPresenter().also { it.attachActivity(this) }

        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Ticks every 10 ms so the progress bar follows elapsed time; onFinish triggers the next
        // retrieve and resets the bar to 0.
        countDownTimer = object : CountDownTimer(app.firebase.settings.findInterval.sec(), 10) {
            override fun onFinish() {
                try {
                    presenter.shareRetrieve(sd)
                    location_progress.progress = 0
                } catch (e: Exception) {
                    // errors are ignored
                }
            }

            override fun onTick(l: Long) {
                // Progress is total minus remaining, so with a 30000 total and 12000 left the bar
                // shows 18000.
                location_progress.progress = (app.firebase.settings.findInterval.sec() - l).toInt()
            }
        }
        // A new timer is built on every resume; if the map is not ready yet, onMapReady starts it
        // instead.
        if (::mMap.isInitialized) countDownTimer.start()
    }

    override fun onPause() {
        // Cancelling stops a retrieve from firing while paused, and pending reverse geocoding is
        // stopped too.
        countDownTimer.cancel()
        SmartLocation.with(this).geocoding().stop()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    fun initViews() {
        location_company.text = sd.company
        location_service.text = sd.serviceF
        location_direction.text = sd.direction
        location_line.text = sd.line
        location_hour.text = sd.hour
        location_address.text = "Aguarde... tentando obter endereço"

        location_timeout.text = "..."
        location_info_container.show()
        location_btn_negativate.show()
        location_progress.show()
        location_itinerario_info.hide()
        location_btn_share_cancel.hide()
    }

    private fun initListeners() {
        location_btn_back.setOnClickListener { finish() }
        location_btn_negativate.setOnClickListener {
            if (!retrieved) {
                toastyShow("w", "Os dados ainda não chegaram do servidor.")
                return@setOnClickListener
            }

            // sd.user's key among the negativates means this user already voted against the share.
            if (nl.contains(sd.user)) {
                toastyShow("w", "Você já negativou esta linha.")
                return@setOnClickListener
            }

            alert {
                message = "Tens certeza?"
                isCancelable = false
                positiveButton("Sim") {
                    // The third argument is true only when the signed-in uid equals the configured
                    // admin id.
                    presenter.shareUpdateNegative(sd, user, (app.user.uid == app.firebase.settings.adminID))
                    toastyShow("s", "Feito!<br>Se <strong>mais gente não curtir</strong> este compartilhamento, ele irá parar automaticamente.")
                }
                negativeButton("Não") { }
            }.show()
        }

        location_btn_info_toggle.setOnClickListener {
            if (location_info_container.isShown) {
                location_info_container.hide()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_up_white_24dp)
            } else {
                location_info_container.show()
                location_btn_info_toggle.setImageResource(R.drawable.ic_arrow_down_white_24dp)
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.clear()

        // Reserves 56 dp at the top so map controls and camera framing sit below it.
        mMap.setPadding(0, 56.dpToPx(), 0, 0)

        // Both included points are identical, so the bounds collapse to one point; the camera
        // centres there and zoomTo 11 then sets the real zoom.
        val portoAlegre = LatLngBounds
                .Builder()
                .include(LatLng(-30.027539, -51.228092))
                .include(LatLng(-30.027539, -51.228092))
                .build()

        val size = Point()
        this.windowManager.defaultDisplay.getSize(size)
        // Frames the bounds in a box the screen's width wide and 250 px high, with 30 px padding.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(portoAlegre, size.x, 250, 30))
        mMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
        // The Maps API throws a SecurityException here unless location permission was already
        // granted.
        mMap.isMyLocationEnabled = true

        markerOptions = MarkerOptions()
        // The timer is created in onResume and started here, in shareUpdate, and on later resumes
        // once the map is ready. Each fetch is scheduled after the map is ready, after the previous
        // result has arrived, or on return to the screen.
        countDownTimer.start()
    }

    override fun shareUpdate(fd: FoundData?) {
        retrieved = true
        // A null result means the share is over: the stop event finishes this screen, the share is
        // dropped from app.internal.shares and the timer is not restarted.
        if (fd == null) {
            EventBus.getDefault().post(LocationActivity_LocationStopEvent(sd, 3))
            app.internal.shares.remove(sd.id)
            return
        }

        locationShow(fd)
        // Restarting only after a reply means fetches never overlap.
        countDownTimer.start()
    }

    private fun locationShow(fd: FoundData) {
        //remove previous current location Marker
        currLocationMarker?.remove()

        // pick the user with the lowest timeout below one hour from now
        var limit = Date().asMillis() + 1.h()
        // Starting from now plus one hour, each user with a lower timeout replaces the pick, so
        // the lowest timeout wins; with timeouts now+50 min and now+30 min, the second is chosen.
        // If none is below the limit, user and info keep their previous values.
        for ((key, value) in fd.users) {
            if (value.timeout < limit) {
                user = key
                info = value
                limit = value.timeout
            }
        }

        // The negative-vote guard in initListeners reads these keys.
        nl = info.negativates.keys.toMutableList()

        //place marker at the shared position
        locationDrawable = info.getSharedByDrawable().asDrawable()!!

        markerIcon = Core.getImageFromDrawable(locationDrawable)
        markerOptions.icon(markerIcon)

        val latLng = LatLng(info.lat, info.lng)
        markerOptions.position(latLng)
        markerOptions.title("Compartilhado por")
        // The snippet counts every user in the result, not only the chosen one.
        markerOptions.snippet("${fd.users.size} usuário(s)")

        currLocationMarker = mMap.addMarker(markerOptions)
        // Opens the info window at once so the title and user count show without a tap.
        currLocationMarker?.showInfoWindow()

        if (firstTime) {
            val cameraPosition = CameraPosition.Builder()
                    .target(latLng)
                    .zoom(16f)
                    .tilt(60f)
                    .build()
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

            firstTime = false
        }

        location_activity.text = info.getActivityF()
        // The text is built as HTML so the timestamp renders in bold.
        location_timeout.text = "Último: <strong>${info.timeout.asDateString("dd/MM/yyyy HH:mm:ss")}</strong>".asHtml()

        val lc = Location("founddata")
        lc.latitude = info.lat
        lc.longitude = info.lng
        SmartLocation.with(this).geocoding()
                .reverse(lc) { _, list ->
                    if (list != null && list.isNotEmpty()) {
                        val address = list[0]
                        val addressFragments = mutableListOf<String>()

                        for (i in 0..address.maxAddressLineIndex)
                            addressFragments.add(address.getAddressLine(i))

                        location_address.text = addressFragments.joinToString("\n")
                    }
                }
    }
}
