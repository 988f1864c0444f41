/*
 * Fetches cities on the IO dispatcher, sorts cidades by text, then always tells the activity,
 * passing an empty message or the error text.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrieveCidadesAsync1() {
    message = ""
    try {
        withContext(Dispatchers.IO) { model.retrieveCidades() }
        // Lists with fewer than two entries need no sorting.
        if (cidades.size > 1)
            cidades.sortBy { city -> city.text }
    } catch (ex: Exception) {
        App.invoke().crashlytics.recordException(ex)
        message = "<br>${ex.message}"
    } finally {
        activity?.updateCidades(message)
    }
}
