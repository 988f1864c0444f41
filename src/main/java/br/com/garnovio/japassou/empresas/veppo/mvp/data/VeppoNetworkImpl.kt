/*
 * Fetches each kind of data through a service built with authentication, awaits its deferred
 * response and re-encodes the response's result list as a JSON string with the shared json
 * instance. Every method follows the same path: call, await, encode the result, or return an empty
 * string when the response carries no result. The service is created once in init and reused by
 * all calls.
 */
package br.com.garnovio.japassou.empresas.veppo.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Location
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.encodeToString

class VeppoNetworkImpl : VeppoNetwork {

    private val service: VeppoService

    init {

        // Client with the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<VeppoService>()
    }

    override suspend fun fetchTypes(): String {

        val response = service.typesAsync().await()

        // An empty string, not an error, signals a null result, so callers must check for it
        // before decoding.
        return response.result?.let { json.encodeToString<List<Base>>(it) } ?: ""
    }

    override suspend fun fetchInters(): String {

        val response = service.intersAsync().await()

        return response.result?.let { json.encodeToString<List<Base>>(it) } ?: ""
    }

    override suspend fun fetchDirections(): String {

        val response = service.directionsAsync().await()

        return response.result?.let { json.encodeToString<List<Base>>(it) } ?: ""
    }

    override suspend fun fetchLocations(): String {

        val response = service.locationsAsync().await()

        return response.result?.let { json.encodeToString<List<Location>>(it) } ?: ""
    }

    override suspend fun fetchCities(): String {

        val response = service.citiesAsync().await()

        return response.result?.let { json.encodeToString<List<City>>(it) } ?: ""
    }

    /**
     * The "GO" default for directionID is inherited from the interface, since an override cannot
     * redeclare it.
     */
    override suspend fun fetchSchedules(cityID: String, dateID: String, directionID: String): String {

        val response =
            service.schedulesAsync(cityID, dateID, directionID).await()

        return response.result?.let { json.encodeToString<List<Schedule>>(it) } ?: ""
    }

}
