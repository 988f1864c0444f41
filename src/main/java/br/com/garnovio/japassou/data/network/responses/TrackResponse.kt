/*
 * Carries the list of Track objects read from a response's result field.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Track
import kotlinx.serialization.Serializable

/**
 * A response without a result key decodes to an empty list.
 */
@Serializable
data class TrackResponse(
    var result: List<Track> = arrayListOf()
)
