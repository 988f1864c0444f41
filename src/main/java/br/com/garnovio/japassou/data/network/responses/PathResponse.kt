/*
 * Serializable wrapper whose result field holds a list of Path, and defaults to an empty list when
 * the input omits it.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Path
import kotlinx.serialization.Serializable

@Serializable
data class PathResponse(
    var result: List<Path> = arrayListOf()
)
