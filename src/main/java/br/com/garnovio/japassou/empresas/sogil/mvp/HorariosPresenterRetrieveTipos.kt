/*
 * Loads tipos through the model on the IO dispatcher, then hands the activity, if present, an
 * empty message on success or the error text.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HorariosPresenter.loadTipos() {
    // Reset first so an earlier error is not reported again after a successful load.
    message = ""
    try {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTipos()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        }
    } finally {
        activity?.updateTipos(message)
    }
}
