/*
 * Serializable ticket holding service, line and value; absent fields decode to empty strings or
 * zero.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    var service: String = "",
    var line: String = "",
    var value: Double = 0.0
)
