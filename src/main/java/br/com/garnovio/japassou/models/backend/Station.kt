/*
 * Serializable named point with a URL; absent keys decode to 0.0 coordinates or empty strings.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Station(
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var name: String = "",
    var url: String = ""
)
