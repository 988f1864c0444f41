/*
 * Serializable record with read-only id, descricao and placa and reassignable linha, horaini,
 * horafim and sentido, all defaulting to empty strings.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import kotlinx.serialization.Serializable

@Serializable
data class Car(
    val id: String = "",
    val descricao: String = "",
    val placa: String = "",
    var linha: String = "",
    var horaini: String = "",
    var horafim: String = "",
    var sentido: String = "",
)
