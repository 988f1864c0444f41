// Stand-in for SmartLocation (io.nlopez.smartlocation:library; the served 3.2.4 is built on Google Play
// services location, which this host lacks, and its activity path breaks against location 17.0.0).
// Location updates are handed on to Android's LocationManager (LocationGooglePlayServicesProvider.kt),
// reverse geocoding to android.location.Geocoder on a background thread with the result delivered on
// the main thread; activity recognition reports nothing. As in the library, the provider and the
// pending geocoding are kept per context, so that stop() on SmartLocation.with(sameContext) ends them.
package io.nlopez.smartlocation

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import io.nlopez.smartlocation.activity.config.ActivityParams
import io.nlopez.smartlocation.location.config.LocationParams
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import kotlin.concurrent.thread

class SmartLocation private constructor(private val context: Context, private val logging: Boolean) {
    fun location(provider: LocationGooglePlayServicesProvider = LocationGooglePlayServicesProvider()) =
        LocationControl(context, providers.getOrPut(context) { provider }, logging)

    fun activity() = ActivityRecognitionControl()

    fun geocoding() = GeocodingControl(context)

    class Builder(private val context: Context) {
        private var logging = false

        fun logging(logging: Boolean) = apply { this.logging = logging }
        fun build() = SmartLocation(context, logging)
    }

    class LocationControl internal constructor(
        private val context: Context,
        private val provider: LocationGooglePlayServicesProvider,
        private val logging: Boolean
    ) {
        private var params = LocationParams.Builder().build()

        // Updates are always continuous here.
        fun continuous() = this

        fun config(params: LocationParams) = apply { this.params = params }

        fun start(listener: OnLocationUpdatedListener) = provider.start(context, params, listener, logging)

        fun stop() {
            provider.stop(context)
            providers.remove(context)
        }
    }

    // Activity recognition needs Google Play services: nothing is ever reported.
    class ActivityRecognitionControl internal constructor() {
        fun config(params: ActivityParams) = this

        fun start(listener: OnActivityUpdatedListener) {
        }

        fun stop() {
        }
    }

    class GeocodingControl internal constructor(private val context: Context) {
        fun reverse(location: Location, listener: OnReverseGeocodingListener) {
            val round = rounds[context] ?: 0
            thread(isDaemon = true) {
                val results = try {
                    Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                } catch (e: Exception) {
                    null
                }
                Handler(Looper.getMainLooper()).post { if ((rounds[context] ?: 0) == round) listener.onAddressResolved(location, results) }
            }
        }

        // Drops the answers still pending for this context.
        fun stop() {
            rounds[context] = (rounds[context] ?: 0) + 1
        }
    }

    companion object {
        private val providers = WeakHashMap<Context, LocationGooglePlayServicesProvider>()
        private val rounds: MutableMap<Context, Int> = Collections.synchronizedMap(WeakHashMap())

        @JvmStatic
        fun with(context: Context) = Builder(context).build()
    }
}
