/*
 * Serializable data holder for a route, with its address list and text identifiers, each
 * defaulting to empty.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when the input omits any of these fields.
 */
@Serializable
data class Route(
    var addresses: List<Address> = listOf(),

    var direction: String = "",
    var lineID: String = "",
    var map: String = "",
    var name: String = "",
    var terminal: String = "",
    var variantID: String = "",
)
