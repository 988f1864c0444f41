/*
 * Asks the model for lines only while the presenter's line list is empty; nothing is sorted.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

suspend fun HorariosPresenter.retrieveLinhasIfEmpty() {
    if (linhas.isEmpty()) {
        model.retrieveLinhas()
    }
}
