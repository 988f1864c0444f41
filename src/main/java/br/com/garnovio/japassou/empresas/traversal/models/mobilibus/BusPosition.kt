/*
 * Carries one vehicle's position and trip progress. Every field has a default (-1, an empty string
 * or 0.0), so an instance can be built with no arguments.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class BusPosition(
    val stopSequence: Int = -1,
    val diffLastUpdate: Int = -1,
    val bearing: Int = -1,
    val vehicleLabel: String = "",
    val stopId: String = "",
    val lon: Double = 0.0,
    val tripId: Int = -1,
    val positionTime: String = "",
    val routeId: String = "",
    val delay: Int = -1,
    val arrivalTime: String = "",
    val vehicleId: String = "",
    val tripStartTime: String = "",
    val tripHash: Int = -1,
    val percTravel: Int = -1,
    val lat: Double = 0.0
)
