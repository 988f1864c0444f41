/*
 * Builds a callback that shows progress with the car count read at each call.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

internal fun HorariosPresenter.origensProgressListener(): () -> Unit = {
    activity?.progressUpdate("Aguarde,<br>descobrindo as linhas em trânsito de ${cars.size} ônibus")
}
