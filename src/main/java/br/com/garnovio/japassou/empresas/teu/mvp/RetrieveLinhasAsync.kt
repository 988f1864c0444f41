package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the lines in the background, sorts them and hands the result message to the activity.
suspend fun HorariosPresenter.retrieveLinhasAsync1() {
    message = ""
    try {
        withContext(Dispatchers.IO){
            model.retrieveLinhas()
        }
        if (linhas.size > 1)
            linhas.sortBy { it.text }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>" + e.message
    } finally {
        // Runs after success or failure so the activity always gets the message; a null activity
        // is skipped.
        activity?.updateLinhas(message)
    }
}
