/*
 * Holds Prevision items decoded by kotlinx.serialization under a result key; when that key is
 * absent, result decodes to an empty list.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Prevision
import kotlinx.serialization.Serializable

@Serializable
data class PrevisionResponse(
    var result: MutableList<Prevision> = mutableListOf()
)
