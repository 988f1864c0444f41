/*
 * Serializable record of a Car and four strings; each property has a default, so
 * kotlinx.serialization treats every key as optional when decoding.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Trip(
    var car: Car = Car(),
    var horaFim: String = "",
    var horaIni: String = "",
    var linha: String = "",
    var sentido: String = "",
)
