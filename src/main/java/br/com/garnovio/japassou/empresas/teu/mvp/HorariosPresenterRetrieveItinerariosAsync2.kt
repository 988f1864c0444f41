/*
 * Fetches itineraries for one schedule on the IO dispatcher, records any failure, then always
 * calls the listener.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrieveItinerariosAsync2(
    schedule: Schedule,
    listener: () -> Unit
) {
    try {
        withContext(Dispatchers.IO) { model.retrieveItinerarios(schedule) }
    } catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        // The error text is only stored in message, and the listener is left to report it.
        message = "<br>${ex.message}"
    } finally {
        listener.invoke()
    }
}
