/*
 * Decodes a response whose result holds BusStop items, empty when absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.BusStop
import kotlinx.serialization.Serializable

@Serializable
data class BusStopResponse(
    var result: List<BusStop> = arrayListOf()
)
