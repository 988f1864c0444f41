/*
 * Implements each fetch by awaiting a deferred call on a Retrofit service built with
 * authorization, then encoding the response's result back to JSON text with the shared json
 * instance. The five methods differ only in endpoint and in whether a line ID is passed.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class SogalNetworkImpl: SogalNetwork {

    private val service: SogalService

    init {
        // Retrofit service whose client carries the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth()
    }

    override suspend fun fetchTypes(): String {
        // run executes only for a non-null result; otherwise the chain gives null and orEmpty
        // returns an empty string, as in the four fetches below.
        return service.typesAsync().await().result?.run { json.encodeToString(this) }.orEmpty()
    }

    override suspend fun fetchLines(): String {
        return service.linesAsync().await().result?.run { json.encodeToString(this) }.orEmpty()
    }

    override suspend fun fetchSchedules(lineID: String): String {
        return service.schedulesAsync(lineID).await().result?.run { json.encodeToString(this) }.orEmpty()
    }

    override suspend fun fetchTracks(lineID: String): String {
        return service.tracksAsync(lineID).await().result?.run { json.encodeToString(this) }.orEmpty()
    }

    override suspend fun fetchRoutes(lineID: String): String {
        return service.routesAsync(lineID).await().result?.run { json.encodeToString(this) }.orEmpty()
    }
}
