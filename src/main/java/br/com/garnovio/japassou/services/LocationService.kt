/*
 * Runs a foreground service that shares this device's position into a shared record while the user
 * is aboard a vehicle. The start action builds the notification intents, sets a deadline, makes
 * sure the share exists off the main thread, then starts continuous location and
 * activity-recognition updates before going to the foreground. Each fix writes coordinates into
 * the in-memory SharedData and app.internal, checks the share's negative marks, pushes throttled
 * updates through the presenter, reverse-geocodes after enough movement and classifies motion by
 * distance. Activity readings pause or resume updates through updateShare, and serviceStop ends
 * tracking with a numeric cause.
 */
package br.com.garnovio.japassou.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Location
import android.os.IBinder
import android.os.Vibrator
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import br.com.garnovio.japassou.MainActivity3
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewService
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.events.LocationActivity_LocationUpdateEvent
import br.com.garnovio.japassou.extensions.asMillis
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.sec
import br.com.garnovio.japassou.extensions.toRange
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.SharedUserData
import br.com.garnovio.japassou.mvp.LocationPresenter

import com.google.android.gms.location.DetectedActivity

import io.nlopez.smartlocation.OnActivityUpdatedListener
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.activity.config.ActivityParams
import io.nlopez.smartlocation.location.config.LocationAccuracy
import io.nlopez.smartlocation.location.config.LocationParams
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread

/**
 * The same instance receives both location fixes and activity readings started in locationStart.
 */
@SuppressLint("MissingPermission")
class LocationService : BaseViewService(),
        OnLocationUpdatedListener,
        OnActivityUpdatedListener
{
    // startForeground, notify and cancel all use this id, so each refresh replaces the one ongoing
    // notification.
    val NOTIFY_ID = 100

    lateinit var presenter:LocationPresenter
    // Replaced on start by app.internal.sharedData; each fix changes this object and writes it
    // back there.
    var sd = SharedData()

    // Last DetectedActivity type; 0 (in vehicle) keeps updates flowing, any other value pauses
    // them after the next processed fix.
    var detectedActivityGlobal = 0
    // Fix that last triggered reverse geocoding; null forces geocoding on the first pushed fix.
    var lastLocationForReverse:Location? = null
    // Previous pushed fix, used to classify motion by the distance covered since then.
    var lastLocationForActivity:Location? = null
    private var firstTime = true
    // Time of the last pushed update; starting at 0 lets the first fix pass the throttle.
    var lastTime = 0L
    var shareExists = false

    // Gate for locationUpdate: false drops fixes entirely, true lets them through.
    var updateShare = true

    // Stays -1 until a start action sets it.
    private var timeout = -1L

    // Consecutive confident readings outside the accepted activities.
    private var notInVehicleCount = 0
    private var createdByMe = false

    // These intents are built only by the start action; createNotification and getComplexView need
    // them set first.
    private lateinit var notificationIntent:Intent
    private lateinit var pendingIntent: PendingIntent

    private lateinit var stopIntent:Intent
    private lateinit var stopPendingIntent:PendingIntent

    // The presenter is recreated and attached on every command, including stop.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        presenter = LocationPresenter()
        presenter.attachService(this)

        when (intent!!.action) {
            "br.com.garnovio.japassou.action.start" -> {
                val vibrator = getSystemService (Context.VIBRATOR_SERVICE) as Vibrator
                if(vibrator.hasVibrator()) {
                    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(150)
                }

                val context = this@LocationService

                notificationIntent = Intent(context, MainActivity3::class.java)
                notificationIntent.action = "br.com.garnovio.japassou.action.share"
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                // Request code taken from the current time truncated to Int, so it varies between
                // starts.
                val requestCode = System.currentTimeMillis().toInt()
                pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0)

                stopIntent = Intent(context, LocationService::class.java)
                stopIntent.action = "br.com.garnovio.japassou.action.stop"
                // Stop intent routes back into onStartCommand, where the stop branch ends sharing
                // with cause 3.
                stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, 0)

                timeout = Date().time + app.firebase.settings.maxTimeToShare.min()
                // Stamps the current uid as the key that sd.users lookups use for this device.
                sd = app.internal.sharedData
                sd.user = app.user.uid

                // Share lookup and creation run off the main thread and create the share only when
                // it is absent.
                doAsync {
                    shareExists = presenter.shareExists(sd)
                    if(!shareExists) {
                        shareExists = true
                        presenter.shareCreate(sd)
                    }

                    uiThread {
                        // Notification, tracking and startForeground run back on the main thread
                        // once the share is in place.
                        val notification = createNotification("Compartilhando a localização do ônibus", sd)
                        locationStart()
                        startForeground(NOTIFY_ID, notification)
                    }
                }
            }
            "br.com.garnovio.japassou.action.stop" -> {
                serviceStop(3)
            }
            else -> {

            }
        }

        // The system will not recreate this service after killing it.
        return Service.START_NOT_STICKY
    }

    // Started-only service; binding is refused.
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        presenter.detachView()

        super.onDestroy()
    }

    //=================================================================================
    fun locationStart() {
        // Set before providers start; locationUpdate reads it to decide whether to post events and
        // refresh the notification.
        app.internal.isSharing = true

        val locationProvider = LocationGooglePlayServicesProvider()

        val interval = app.firebase.settings.trackingInterval.sec()
        // Setting 1 maps to medium, 2 to low, and any other value, 0 included, to high accuracy.
        val accuracy = when (app.firebase.settings.trackingAccuracy) {
            1 -> LocationAccuracy.MEDIUM
            2 -> LocationAccuracy.LOW
            else -> LocationAccuracy.HIGH
        }

        // Zero minimum distance leaves the interval alone to pace fixes.
        val locationParams = LocationParams.Builder()
                .setAccuracy(accuracy)
                .setDistance(0f)
                .setInterval(interval)

        val smartLocation = SmartLocation.Builder(this)
                .logging(true)
                .build()

        smartLocation
                .location(locationProvider)
                .continuous()
                .config(locationParams.build())
                .start(this)

        val activityParams = ActivityParams.Builder()
                .setInterval(app.firebase.settings.activityInterval.sec())

        smartLocation
                .activity()
                .config(activityParams.build())
                .start(this)
    }

    // Also stops geocoding, which locationUpdate may have started.
    private fun locationStop() {
        app.internal.isSharing = false

        SmartLocation.with(this).location().stop()
        SmartLocation.with(this).geocoding().stop()
        SmartLocation.with(this).activity().stop()
    }

    override fun onLocationUpdated(location: Location?) {
        locationUpdate(location)
    }

    private fun locationUpdate(location: Location?) {
        // The timeout is an absolute time in epoch millis, set on start from maxTimeToShare
        // minutes; the first fix after it stops with cause 1, even while sharing is paused.
        if(Date().time > timeout) {
            serviceStop(1)
            return
        }

        // While paused, fixes are dropped before anything is stored, so lat and lng stay at the
        // last processed fix.
        if(!updateShare) {
            return
        }

        // Null fixes are ignored; coordinates go to app.internal before the network checks, so the
        // local copy is current even if the push is skipped.
        location?.let {
            sd.users[sd.user]?.lat = location.latitude
            sd.users[sd.user]?.lng = location.longitude
            app.internal.sharedData = sd

            doAsync {
                shareExists = presenter.shareExists(sd)

                // If the share has vanished it is recreated and this fix is not pushed.
                if(!shareExists) {
                    shareExists = true
                    sd.user = app.user.uid
                    presenter.shareCreate(sd)

                    return@doAsync
                }

                val negatives = presenter.shareRetrieveNegativates(sd)

                // A negative mark from the admin id stops with cause 4 however few marks exist.
                if(negatives.keys.contains(app.firebase.settings.adminID)) {
                    serviceStop(4)

                    return@doAsync
                }

                // With a threshold of 3, the third mark stops sharing with cause 2; serviceStop
                // posts its event via runOnUiThread because this runs on a background thread.
                if(negatives.size >= app.firebase.settings.negativatesThreshold) {
                    serviceStop(2)

                    return@doAsync
                }

                uiThread {
                    // Pushes when more than timeToUpdate has passed since lastTime; a
                    // trackingInterval above 1 bypasses that check.
                    if(Date().asMillis() > (lastTime + app.firebase.settings.timeToUpdate.sec()) || app.firebase.settings.trackingInterval > 1) {
                        lastTime = Date().asMillis()
                        sd.users[sd.user]?.timeout = Date().asMillis() + 30.sec()

                        presenter.shareUpdate(sd, "timeout", sd.timeout)
                        presenter.shareUpdate(sd, "lat", location.latitude)
                        presenter.shareUpdate(sd, "lng", location.longitude)

                        // distanceTo gives meters: with a threshold of 100, moving 150 m since the
                        // last geocoded fix triggers a new lookup.
                        if(lastLocationForReverse == null ||
                                lastLocationForReverse!!.distanceTo(location) > app.firebase.settings.addressUpdateThreshold)
                        {
                            lastLocationForReverse = location

                            SmartLocation.with(this@LocationService)
                                    .geocoding()
                                    .reverse(location, object : OnReverseGeocodingListener {
                                        override fun onAddressResolved(location: Location?, list: List<Address>?) {
                                            if (list != null && list.isNotEmpty()) {
                                                // Address lines of the first result are joined with
                                                // newlines and stored only in the local copy; no
                                                // presenter update carries them.
                                                val address = list[0]

                                                val stringBuilder = ArrayList<String>()
                                                for (i in 0..address.maxAddressLineIndex) {
                                                    stringBuilder.add(address.getAddressLine(i))
                                                }

                                                sd.users[sd.user]?.address = stringBuilder.joinToString("\n")
                                                app.internal.sharedData = sd
                                            }
                                        }
                                    })
                        }

                        // Classifies the movement by the distance covered since the previous update
                        lastLocationForActivity?.let {
                            // Ranges are tested fast, slow, then stop, and the first match wins;
                            // distance is truncated to whole meters, so 120.7 m is tested as 120.
                            // Codes follow DetectedActivity's in-vehicle, running, still and
                            // unknown values.
                            sd.users[sd.user]?.activity =
                                    if(app.firebase.settings.activityFastThreshold.toRange().contains(lastLocationForActivity!!.distanceTo(location).toInt())) {
                                        0 //in vehicle
                                    } else if(app.firebase.settings.activitySlowThreshold.toRange().contains(lastLocationForActivity!!.distanceTo(location).toInt())) {
                                        8 //running
                                    } else if(app.firebase.settings.activityStopThreshold.toRange().contains(lastLocationForActivity!!.distanceTo(location).toInt())) {
                                        3 //still
                                    } else {
                                        4 //unknown
                                    }
                            app.internal.sharedData = sd
                            presenter.shareUpdate(sd, "activity", sd.activity)
                        }
                        // Updated only inside the throttled branch, so distance is measured
                        // between pushed fixes, not raw ones.
                        lastLocationForActivity = location
                    }

                    // After serviceStop clears isSharing, late async work no longer reposts the
                    // notification or update events.
                    if (app.internal.isSharing) {
                        EventBus.getDefault().post(LocationActivity_LocationUpdateEvent(sd))

                        val notification = createNotification("Compartilhando a localização do ônibus", sd)
                        notificationManager.notify(NOTIFY_ID, notification)
                    }

                    // A non-vehicle reading pauses further fixes; onActivityUpdated sets
                    // updateShare back to true on type 0.
                    if(detectedActivityGlobal != 0) {
                        updateShare = false
                    }
                }
            }
        }
    }

    override fun onActivityUpdated(detectedActivity: DetectedActivity?) {
        // Accepted types are in vehicle (0), still (3) and tilting (5).
        val validActivities = arrayOf(0, 3, 5)

        // Only confident readings outside the accepted types count; any other reading resets the
        // count, so with a threshold of 2 the third such reading in a row stops with cause 0.
        if(!validActivities.contains(detectedActivity?.type) &&
                detectedActivity!!.confidence >= app.firebase.settings.activityConfidence) {
            notInVehicleCount ++
        } else {
            notInVehicleCount = 0
        }

        if(notInVehicleCount > app.firebase.settings.notInVehicleThreshold) {
            notInVehicleCount = 0
            serviceStop(0)
            return
        }

        // Recorded only when the reading did not stop the service.
        detectedActivityGlobal = detectedActivity!!.type

        if(detectedActivityGlobal == 0) {
            updateShare = true
        }
    }

    // Causes used here: 0 not in vehicle, 1 deadline passed, 2 too many negatives, 3 stop action,
    // 4 admin negative.
    fun serviceStop(cause:Int = 3) {
        try {
            locationStop()
            stopForeground(true)
            stopSelf()
            runOnUiThread {
                EventBus.getDefault().post(LocationActivity_LocationStopEvent(sd, cause))
            }
        } catch (e: Exception) {
            // A failure during teardown is recorded, and the code below still runs.
            App.invoke().crashlytics.recordException(e)
        }

        // Cancelling the notification, clearing isSharing and removing the share happen even if
        // teardown threw.
        notificationManager.cancel(NOTIFY_ID)

        app.internal.isSharing = false
        presenter.shareRemove(sd)
    }

    //=================================================================================
    fun createNotification(title: String, sd: SharedData): Notification {
        // On Android 8 and later this shows only if a channel with this id is registered.
        val builder = NotificationCompat.Builder(this, "channel_1000")

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        builder.setAutoCancel(true)

        // Tapping opens MainActivity3 with the share action; the line is the short text and
        // information the expanded text.
        builder.setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(sd.line)
                .setStyle(NotificationCompat.BigTextStyle().bigText(sd.information))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // The button fires the stop intent, ending sharing with cause 3.
        builder.addAction(R.drawable.ic_patreon, "Parar", stopPendingIntent)

        return builder.build()
    }

    @SuppressLint("RemoteViewLayout")
    private fun getComplexView(sd:SharedData): RemoteViews {
        val notificationView = RemoteViews (packageName, R.layout.notification_custom)

        notificationView.setTextViewText(R.id.nc_empresa, sd.company)
        notificationView.setTextViewText(R.id.nc_servico, sd.service)
        notificationView.setTextViewText(R.id.nc_sentido, sd.direction)
        notificationView.setTextViewText(R.id.nc_situacao, sd.activityF)
        notificationView.setTextViewText(R.id.nc_linha, sd.line)
        notificationView.setTextViewText(R.id.nc_hora, sd.hour)

        // Needs sd.users to hold an entry for sd.user, or the non-null assertion throws.
        notificationView.setTextViewText(R.id.nc_endereco, sd.users[sd.user]!!.address)

        // The layout's stop button uses the same stop intent as the action button.
        notificationView.setOnClickPendingIntent(R.id.nc_btn_parar, stopPendingIntent)

        return notificationView
    }
}
