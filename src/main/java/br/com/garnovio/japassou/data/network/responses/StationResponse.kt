/*
 * Wraps a decoded list of Station under result, which defaults to empty when the key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Station
import kotlinx.serialization.Serializable

@Serializable
data class StationResponse(
    var result: List<Station> = ArrayList()
)
