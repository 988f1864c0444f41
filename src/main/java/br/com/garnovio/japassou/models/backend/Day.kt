/*
 * Serializable day record; all parameters have defaults, so decoding tolerates missing keys.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Day(
    var id: Int = -1,
    var position: Int = 0,
    var text: String  = "",
    var value: String = "",
)
