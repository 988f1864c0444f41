/*
 * Fetches the line list off the main thread, records any failure and reports its message to the
 * activity.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.loadLinhas() {
    message = ""
    try { withContext(Dispatchers.IO) { model.retrieveLinhas() } }
    catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        message = "<br>${ex.message}"
    } finally {
        // Runs on success too, passing an empty message.
        activity?.updateLinhas(message)
    }
}
