/*
 * Wraps a decoded list of Service under result, which defaults to empty when the key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Service
import kotlinx.serialization.Serializable

@Serializable
data class ServiceResponse(
    var result: List<Service> = ArrayList()

)
