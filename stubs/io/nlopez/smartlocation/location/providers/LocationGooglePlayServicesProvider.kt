// Stand-in for SmartLocation's LocationGooglePlayServicesProvider (see
// io/nlopez/smartlocation/SmartLocation.kt): the fused provider needs the Google Play services app,
// which this host lacks, so this one asks Android's LocationManager for continuous GPS updates with
// the params' interval and distance, delivered on the main thread.
package io.nlopez.smartlocation.location.providers

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.location.config.LocationParams

class LocationGooglePlayServicesProvider {
    private var locationListener: LocationListener? = null

    internal fun start(context: Context, params: LocationParams, listener: OnLocationUpdatedListener, logging: Boolean) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (logging) Log.d("SmartLocation", "GPS updates every ${params.interval} ms / ${params.distance} m")
        locationListener = LocationListener { listener.onLocationUpdated(it) }.also {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, params.interval, params.distance, it, Looper.getMainLooper())
        }
    }

    internal fun stop(context: Context) {
        locationListener?.let { (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        locationListener = null
    }
}
