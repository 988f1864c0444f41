/*
 * Mutable serializable record of one direction's string fields.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

/**
 * Defaults make every property optional when decoding, so absent keys keep empty strings or zero.
 */
@Serializable
data class Direction(
    var id: String = "",
    var direction: String = "",
    var text: String = "",
    var type: String = "",
    var value: String = ""
) {
    // Serialized, but not part of equals/hashCode/toString/copy
    var position: Int = 0
}
