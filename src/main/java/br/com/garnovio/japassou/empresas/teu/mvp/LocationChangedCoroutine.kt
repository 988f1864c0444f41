/*
 * Handles a location fix for HorariosPresenter by asking the model for nearby entries on the IO
 * dispatcher.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import android.location.Location
import br.com.garnovio.japassou.app.App
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.locationManager

internal suspend fun HorariosPresenter.locationChangedCoroutine (loc: Location?) {
    try {
        // Only the first fix sets local, and a null loc throws into the catch.
        if (local == null)
            local = LatLng(loc?.latitude!!, loc.longitude)
        withContext(Dispatchers.IO) {
            model.retrieveProximas(local)
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        // Failures are logged and kept in message as an HTML break plus the error text.
        message = """<br>${e.message}"""
    } finally {
        // One fix is enough: stop listening and refresh the list
        activity?.locationManager?.removeUpdates(this@locationChangedCoroutine)
        // The activity's list refreshes after success or failure alike.
        activity?.updateProximas()
    }
}
