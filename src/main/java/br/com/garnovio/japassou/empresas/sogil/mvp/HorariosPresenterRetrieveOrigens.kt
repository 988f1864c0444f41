/*
 * Loads origins on the IO dispatcher; for the municipal type with findSogil set, it first fetches
 * cars, static lines and trips on the caller's context.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.sogil.models.SogilType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pyxis.uzuki.live.richutilskt.utils.RichUtils

/**
 * Método responsável por recuperar as origens e atualizá-las na tela
 */
suspend fun HorariosPresenter.loadOrigens() {
    // Cleared so that only an error from this load reaches updateOrigens.
    message = ""
    try {
        if (tipo.value == SogilType.MUNICIPAL.value && app.firebase.settings.findSogil) {
            model.retrieveCars()

            model.retrieveStaticLines()
            RichUtils.runOnUiThread(origensProgressListener())

            model.retrieveTrips()
        }

        withContext(Dispatchers.IO) {
            model.retrieveOrigens()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    } finally {
        // Runs on success or failure: message is either empty or holds the caught exception's
        // text.
        activity?.updateOrigens(message)
    }
}
