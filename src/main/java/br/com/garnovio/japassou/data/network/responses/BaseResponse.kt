/*
 * Decodes a response whose result list of Base items defaults to empty.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
data class BaseResponse(
    var result: List<Base> = arrayListOf()
)
