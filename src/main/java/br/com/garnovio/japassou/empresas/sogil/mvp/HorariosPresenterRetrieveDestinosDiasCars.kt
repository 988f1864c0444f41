/*
 * Moves each model retrieval onto the IO dispatcher, resumes on the caller's context, then passes
 * the presenter's shared message to the activity's matching update. The message is empty after a
 * success, or "<br>" plus the exception text after a failure.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The bodies of retrieveDestinos, retrieveDias and retrieveCars: errors go to crashlytics and to
// message, and the activity is told in finally.

suspend fun HorariosPresenter.loadDestinos() {
    // Cleared first, so an earlier failure's text is not passed on after a success.
    message = ""
    try {
        withContext(Dispatchers.IO) { model.retrieveDestinos() }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    } finally {
        // Runs after either outcome; with no activity attached, nothing is told.
        activity?.updateDestinos(message)
    }
}

suspend fun HorariosPresenter.loadDias() {
    message = ""
    try {
        withContext(Dispatchers.IO) { model.retrieveDias() }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    } finally {
        activity?.updateDias(message)
    }
}

suspend fun HorariosPresenter.loadCars() {
    message = ""
    try {
        withContext(Dispatchers.IO) { model.retrieveCars() }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    } finally {
        activity?.updateLinesWithCar(message)
    }
}
