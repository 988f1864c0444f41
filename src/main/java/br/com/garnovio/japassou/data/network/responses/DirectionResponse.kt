/*
 * Wraps Direction entries in result; if result is absent when decoding, it becomes an empty list.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Direction
import kotlinx.serialization.Serializable

@Serializable
data class DirectionResponse(
    var result: List<Direction> = ArrayList<Direction>()
)
