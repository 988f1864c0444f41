/*
 * Loads cars through the model on the IO dispatcher, reporting failures to Crashlytics and into
 * message as an HTML break plus the error text.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrieveCarsAsyncCoroutine(listener : () -> Unit) {
    try {
        withContext(Dispatchers.IO) {
            model.retrieveCars()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = """<br>${e.message}"""
    } finally {
        // Runs on success or failure, so the caller always gets its callback.
        listener.invoke()
    }
}
