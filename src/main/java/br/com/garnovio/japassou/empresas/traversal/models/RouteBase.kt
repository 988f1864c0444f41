/*
 * Kotlinx-serializable route record; keys missing from the input keep defaults of -1 or empty.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import kotlinx.serialization.Serializable

@Serializable
data class RouteBase(
    var id: Int = -1,
    var type: String = "",
    var name: String = "",
    var direction: String = "",
    var position: Int = -1
)
