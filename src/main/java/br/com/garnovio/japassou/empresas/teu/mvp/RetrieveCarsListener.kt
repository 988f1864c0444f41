/*
 * A stateless no-op callback for any () -> Unit listener parameter.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

object RetrieveCarsListener : () -> Unit {
    override fun invoke() {}
}
