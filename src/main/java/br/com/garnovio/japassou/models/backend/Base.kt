package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take their defaults; a missing position stays -1.
 */
@Serializable
data class Base(
    var value: String = "",
    var text: String = "",
) {
    // Serialized, but left out of equals, hashCode, toString and copy
    var position = -1
}
