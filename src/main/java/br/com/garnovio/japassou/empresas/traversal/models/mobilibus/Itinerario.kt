/*
 * Mutable trip record whose fields all have defaults, so it can be built empty and filled later.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Itinerario(
    var tripName: String = "",
    var direction: Int = -2,
    var path: String = "",
    var stops: MutableList<Stop> = mutableListOf(),
    var tripId: Int = 0
)
