/*
 * Holds Trip items under result; a missing result key deserializes to an empty list.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Trip
import kotlinx.serialization.Serializable

@Serializable
data class TripResponse(
    var result: List<Trip> = ArrayList()
)
