/*
 * Holds Base items under result; an absent result key yields an empty list.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
data class TypeResponse(
    var result: List<Base> = ArrayList()
)
