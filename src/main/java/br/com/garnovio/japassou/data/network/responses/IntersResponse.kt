/*
 * Carries a serializable result list of Base entries, which is empty when the payload omits the
 * field.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Base
import kotlinx.serialization.Serializable

@Serializable
open class IntersResponse(
        var result: List<Base> = ArrayList()
)
