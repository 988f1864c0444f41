/*
 * Decodes a response whose result holds Base items, empty when absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
data class AddressResponse(
    var result: List<Base> = arrayListOf()
)
