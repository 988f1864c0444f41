/*
 * Calls the model's retrieveLinhas directly, without switching dispatcher or catching exceptions.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

internal suspend fun HorariosPresenter.retrieveLinhasAsync11() {
    model.retrieveLinhas()
}
