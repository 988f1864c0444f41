/*
 * Serializable address record; every field has a default, so decoding tolerates missing keys.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Address(
    var direction: String = "",
    var id: Int = 0,
    var name: String = "",
    var position: Int = 0,
    var type: String = "",
)
