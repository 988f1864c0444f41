/*
 * Implements the fetch contract over a Retrofit service built once at construction. Each method
 * awaits the matching async call, takes its result field and re-encodes it to JSON text with the
 * shared json instance. It returns an empty string when result is null.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class GuaibaNetworkImpl : GuaibaNetwork {
    /**
     * Assigned once in init, so every fetch shares this one service instance.
     */
    private val service: GuaibaService

    init {
        // Retrofit service with the authorization interceptor and authenticator attached
        service = RetrofitBuilder.createServiceWithAuth()
    }

    override suspend fun fetchTypes(): String {
        // An empty string here only means result was null, since a non-null value encodes to
        // non-empty JSON. Errors thrown by await are not caught and reach the caller.
        return service.typesAsync().await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSources(typeID: String): String {
        return service.sourcesAsync(typeID).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchDestinations(typeID: String, sourceID: String): String {
        return service.destinationsAsync(typeID, sourceID).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchServices(
        typeID: String,
        sourceID: String,
        destinationID: String
    ): String {
        return service.servicesAsync(typeID, sourceID, destinationID).await().result?.let { json.encodeToString(it) }
            ?: ""
    }

    override suspend fun fetchLines(
        typeID: String,
        sourceID: String,
        destinationID: String
    ): String {
        return service.linesAsync(typeID, sourceID, destinationID).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSchedules(guid: String): String {
        return service.schedulesAsync(guid).await().result?.let { json.encodeToString(it) } ?: ""
    }

}
