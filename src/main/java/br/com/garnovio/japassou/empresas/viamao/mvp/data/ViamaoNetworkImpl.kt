/*
 * Implements ViamaoNetwork over a Retrofit service that is built once, when the object is
 * constructed. Each fetch awaits the matching deferred call, takes the response's result and
 * encodes it to a JSON string with kotlinx.serialization. Callers must be inside a coroutine,
 * because await suspends.
 */
package br.com.garnovio.japassou.empresas.viamao.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json

import kotlinx.serialization.encodeToString

class ViamaoNetworkImpl : ViamaoNetwork {

    private val service: ViamaoService

    init {
        // Shared client with the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<ViamaoService>()
    }

    override suspend fun fetchServices(): String {
        // await rethrows any failure of the deferred call, so network errors reach the caller
        // instead of being caught here.
        val response = service.servicesAsync().await()

        // A null result gives an empty string instead of an exception, and every fetch below
        // follows the same pattern.
        return response.result?.let {
            json.encodeToString(it)
        } ?: ""
    }

    override suspend fun fetchTypes(): String {
        val response = service.typesAsync().await()

        return response.result?.let {
            json.encodeToString(it)
        } ?: ""
    }

    override suspend fun fetchLines(serviceID: String): String {
        val response = service.linesAsync(serviceID).await()

        return response.result?.let {
            json.encodeToString(it)
        } ?: ""
    }

    /**
     * Schedules and routes are both looked up by a line ID, not by a service ID.
     */
    override suspend fun fetchSchedules(lineID: String): String {
        val response = service.schedulesAsync(lineID).await()

        return response.result?.let {
            json.encodeToString(it)
        } ?: ""
    }

    override suspend fun fetchRoutes(lineID: String): String {
        val response = service.routesAsync(lineID).await()

        return response.result?.let {
            json.encodeToString(it)
        } ?: ""
    }

}
