/*
 * Wraps a decoded list of Base under result, which defaults to empty when the key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
data class StaticLineResponse(
    var result: List<Base> = ArrayList()
)
