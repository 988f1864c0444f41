/*
 * Passes the prediction request straight to the model, with no emptiness check or dispatcher
 * switch.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

suspend fun HorariosPresenter.retrievePrevisoesModel() {
    model.retrievePrevisoes()
}
