/*
 * Carries Schedule items under result; when the key is missing from the input, result decodes to
 * an empty list rather than null.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleResponse(
    var result: MutableList<Schedule> = mutableListOf()
)
