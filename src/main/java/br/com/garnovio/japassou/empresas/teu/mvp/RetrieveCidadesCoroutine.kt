/*
 * Loads cities through the model on the caller's dispatcher; exceptions propagate to the caller.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

internal suspend fun HorariosPresenter.retrieveCidadesCoroutine() {
    model.retrieveCidades()
}
