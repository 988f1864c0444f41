/*
 * Serializable record of a value, text and position, where position defaults to -1.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class Base (
    var value: String = "",
    var text: String = "",
    var position: Int = -1
) {
    /**
     * Replaces the data-class default string with the encoding from the imported json instance.
     */
    override fun toString(): String {
        return json.encodeToString(this)
    }
}
