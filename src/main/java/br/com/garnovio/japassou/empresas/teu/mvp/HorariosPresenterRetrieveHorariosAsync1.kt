/*
 * Fetches schedules on the IO dispatcher, then updates the activity whether this succeeds or
 * fails, passing an empty message or the error's text.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrieveHorariosAsync1() {
    message = ""
    try {
        withContext(Dispatchers.IO) { model.retrieveHorarios() }
    } catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        message = "<br>${ex.message}"
    } finally {
        activity?.updateHorarios(message)
    }
}
