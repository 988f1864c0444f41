package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Método responsável por restaurar as linhas que possuem horários pré-definidos
 */
suspend fun HorariosPresenter.loadStaticLines() {
    try {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher so the model call stays off the main thread.
            model.retrieveStaticLines()
        }
    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>${e.message}"
    }
}
