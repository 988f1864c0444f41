/*
 * Fetches previsoes through the model on the IO dispatcher, then invokes the listener; an
 * exception skips the listener.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.refreshPrevisoesAsyncCoroutine(listener: () -> Unit) {
    withContext(Dispatchers.IO) {
        model.retrievePrevisoes()
    }
    listener.invoke()
}
