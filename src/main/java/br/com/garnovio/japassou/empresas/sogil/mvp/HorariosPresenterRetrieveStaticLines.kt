package br.com.garnovio.japassou.empresas.sogil.mvp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Método responsável por restaurar as linhas que possuem horários pré-definidos
 */
suspend fun HorariosPresenter.retrieveStaticLines() {
    // There is no try here, so exceptions reach the caller, unlike the other retrieve functions.
    withContext(Dispatchers.IO) {
        model.retrieveStaticLines()
    }
}
