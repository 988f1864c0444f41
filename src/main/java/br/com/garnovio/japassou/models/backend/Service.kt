/*
 * Serializable service record; every property has a default, so absent keys still decode.
 */
package br.com.garnovio.japassou.models.backend

import br.com.garnovio.japassou.extensions.mid
import kotlinx.serialization.Serializable

@Serializable
data class Service(
    var company: String="",
    var id: Int = 0,
    var position: Int = 0,
    var text: String = "",
    var value: String = ""
) {
    /**
     * Recomputed from text on each read; it has no backing field, so it is never serialized.
     */
    val textF:String
        get() = text.mid(3)
}
