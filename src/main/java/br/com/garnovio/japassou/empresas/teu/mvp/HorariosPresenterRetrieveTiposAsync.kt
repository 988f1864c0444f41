/*
 * Runs model.retrieveTipos on the IO dispatcher and records any exception while keeping its
 * message, then always notifies the activity through updateTipos.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrieveTiposAsync1() {
    message = ""
    try {
        withContext(Dispatchers.IO) {
            model.retrieveTipos()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>" + e.message
    } finally {
        activity?.updateTipos(message)
    }
}
