/*
 * Holds the City objects decoded from a response under result, which becomes an empty list when
 * the key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.City
import kotlinx.serialization.Serializable

@Serializable
data class CityResponse(
    var result: MutableList<City> = mutableListOf()
)
