/*
 * Fetches serviços on the IO dispatcher, then hands the resulting message to the activity.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Método para restaurar os serviços
 */
suspend fun HorariosPresenter.loadServicos() {
    message = ""
    try {
        withContext(Dispatchers.IO) {
            model.retrieveServicos()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        // Replaces the message with the exception text, which updateServicos then receives in
        // finally.
        message = "<br>${e.message}"
    } finally {
        activity?.updateServicos(message)
    }
}
