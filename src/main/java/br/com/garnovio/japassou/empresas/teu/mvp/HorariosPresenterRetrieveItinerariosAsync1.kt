/*
 * A function object with no parameters whose invocation does nothing.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

object HorariosPresenterRetrieveItinerariosAsync1 :
    (() -> Unit) {
    override fun invoke() {
        // no-op
    }
}
