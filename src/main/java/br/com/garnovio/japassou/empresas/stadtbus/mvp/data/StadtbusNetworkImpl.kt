/*
 * Fetches Stadtbus cities, lines, schedules, routes, tracks, stops and vehicle positions through a
 * Retrofit service, returning each response's result re-encoded as a JSON string. All seven
 * methods await the service's deferred call, read its result field and encode it with the shared
 * json instance, or return an empty string when the result is null.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

/**
 * Takes no constructor arguments; the service is built once per instance in init and reused by
 * every fetch.
 */
class StadtbusNetworkImpl(
) : StadtbusNetwork {
    private val service: StadtbusService

    init {
        // Shared client with the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<StadtbusService>()
    }

    override suspend fun fetchCities(): String {
        // await suspends until the call completes and rethrows its failure, since nothing here
        // catches it.
        val result = service.citiesAsync().await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    /**
     * Lines are requested per city only, while the later calls also need the line value.
     */
    override suspend fun fetchLines(cityID: String): String {
        val result = service.linesAsync(cityID).await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    override suspend fun fetchSchedules(cityID: String, lineValue: String): String {
        val result = service.schedulesAsync(cityID, lineValue).await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    override suspend fun fetchRoutes(cityID: String, lineValue: String): String {
        val result = service.routesAsync(cityID, lineValue).await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    override suspend fun fetchTracks(cityID: String, lineValue: String): String {
        val result = service.tracksAsync(cityID, lineValue).await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    override suspend fun fetchStops(cityID: String, lineValue: String): String {
        val result = service.stopsAsync(cityID, lineValue).await().result
        return if (result == null) "" else json.encodeToString(result)
    }

    /**
     * Positions additionally need lineID on top of the city and line value.
     */
    override suspend fun fetchPositions(cityID: String, lineValue: String, lineID: String): String {
        val result = service.positionsAsync(cityID, lineValue, lineID).await().result
        return if (result == null) "" else json.encodeToString(result)
    }
}
