/*
 * Implements the network contract by awaiting each call on the authenticated Retrofit service and
 * encoding the response's result field back into a JSON string with the shared json instance.
 */
package br.com.garnovio.japassou.empresas.citral.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class CitralNetworkImpl : CitralNetwork {
    // Service backed by the shared client with the authorization interceptor and authenticator added
    private val service: CitralService = RetrofitBuilder.createServiceWithAuth(CitralService::class.java)

    override suspend fun fetchSources(): String {
        // A null result gives an empty string, which the repository then caches like any other
        // value.
        return service.sourcesAsync().await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchDestinations(sourceID: String): String {
        return service.destinationsAsync(sourceID).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSchedules(tID: String, sID: String, ssID: String, sourceID: String, destinationID: String, dateTrip: String): String {
        return service.schedulesAsync(tID, sID, ssID, sourceID, destinationID, dateTrip).await().result?.let { json.encodeToString(it) } ?: ""
    }
}
