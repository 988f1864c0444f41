/*
 * Holds the Day objects decoded from a response under result, typed as a read-only List, which
 * becomes empty when the key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Day
import kotlinx.serialization.Serializable

@Serializable
data class DayResponse(
    var result: List<Day> = mutableListOf()
)
