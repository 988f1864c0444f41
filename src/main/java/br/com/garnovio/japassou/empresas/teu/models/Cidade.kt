/*
 * Serializable city record of three strings; position sits outside the constructor, so equals,
 * hashCode and copy ignore it.
 */
package br.com.garnovio.japassou.empresas.teu.models

import kotlinx.serialization.Serializable

@Serializable
data class Cidade (
    var cod: String = "",
    var desc: String = "",
    var sg: String = ""
){
    var position: Int = -1
}
