/*
 * Wraps Base entries in result, which decodes as an empty list when missing.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
data class InterResponse(
    var result: List<Base> = ArrayList<Base>()
)
