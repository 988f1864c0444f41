/*
 * Serializable wrapper whose result field holds a list of Point, and defaults to an empty list
 * when the input omits it.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Point
import kotlinx.serialization.Serializable

@Serializable
data class NearStopResponse(
    var result: List<Point>  = arrayListOf()
)
