/*
 * Wraps a single Info in result; if result is absent, it decodes to Info().
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Info
import kotlinx.serialization.Serializable

@Serializable
data class InfoResponse(
    var result: Info = Info()
)
