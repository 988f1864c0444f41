package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

/**
 * A line as the backend lists it; absent fields decode to "".
 */
@Serializable
data class Line(
    var id: String = "",
    var text: String = "",
    var value: String = "",
    var via: String = "",
    var service: String = "",
    var source: String = "",
    var name: String = "",
    var nome: String = "",
    var codigo: String = "",
) {
    // Serialized, but left out of equals, hashCode, toString and copy, like Base and City.
    var position: Int = -1
}
