/*
 * Fetches passagens off the main thread and records any failure.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Método responsável por restaurar as passagens
 */
suspend fun HorariosPresenter.loadPassagens() {
    // Unlike the other loaders, this one neither clears message first nor passes it to the
    // activity.
    try {
        withContext(Dispatchers.IO) {
            model.retrievePassagens()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    }
}
