/*
 * Holds the Car objects decoded from a response under result, which becomes an empty list when the
 * key is absent.
 */
package br.com.garnovio.japassou.data.network.responses

import br.com.garnovio.japassou.models.backend.Car
import kotlinx.serialization.Serializable

@Serializable
data class CarResponse(
    var result: MutableList<Car> = mutableListOf(),
)
