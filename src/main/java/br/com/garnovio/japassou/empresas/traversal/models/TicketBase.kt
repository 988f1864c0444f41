/*
 * Holds a ticket's service, line and value strings, serializable with kotlinx.serialization.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import kotlinx.serialization.Serializable

@Serializable
data class TicketBase(
    var service: String = "",
    var line: String = "",
    var value: String = "",
)
