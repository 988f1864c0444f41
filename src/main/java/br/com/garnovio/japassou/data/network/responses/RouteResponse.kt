/*
 * Serializable wrapper that exposes decoded Route items as a mutable, reassignable result list.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Route
import kotlinx.serialization.Serializable

@Serializable
data class RouteResponse(
    var result: MutableList<Route> = mutableListOf()
)
