/*
 * Carries a serializable result list of Location entries, which is empty when the payload omits
 * the field.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Location
import kotlinx.serialization.Serializable

@Serializable
data class LocationResponse(
        var result: List<Location> = ArrayList()
)
