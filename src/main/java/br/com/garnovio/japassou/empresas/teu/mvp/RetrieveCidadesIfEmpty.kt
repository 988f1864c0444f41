/*
 * Asks the model for cities only while the presenter's city list is empty.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

suspend fun HorariosPresenter.retrieveCidadesIfEmpty() {
    if (cidades.isEmpty()) {
        model.retrieveCidades()
    }
}
