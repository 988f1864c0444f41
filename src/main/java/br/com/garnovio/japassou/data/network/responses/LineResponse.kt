/*
 * Carries a serializable result list of Line entries, which is empty when the payload omits the
 * field.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Line
import kotlinx.serialization.Serializable

@Serializable
data class LineResponse(
        var result: List<Line> = ArrayList()
)
