/*
 * Serializable request body carrying a list of cars, empty by default.
 */
package br.com.garnovio.japassou.data.network.requests

import br.com.garnovio.japassou.models.backend.Car
import kotlinx.serialization.Serializable

@Serializable
data class CarRequest (
    var cars: List<Car> = ArrayList()
)
