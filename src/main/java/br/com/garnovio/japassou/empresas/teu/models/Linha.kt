/*
 * Serializable record of four text fields, each defaulting to empty text.
 */
package br.com.garnovio.japassou.empresas.teu.models

import kotlinx.serialization.Serializable

@Serializable
data class Linha(
    var cod: String = "",
    var codcid: String = "",
    var nom: String = "",
    var sgl: String = ""
) {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it; it starts at -1.
     */
    var position: Int = -1
}
