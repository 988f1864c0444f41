/*
 * Serializable city record; every field has a default, so decoding tolerates absent keys.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class City(
    var id: String = "",
    var text: String = "",
    var type: String = "",
    var value: String = "",
    var direction: String = "",
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var position: Int = -1
}
