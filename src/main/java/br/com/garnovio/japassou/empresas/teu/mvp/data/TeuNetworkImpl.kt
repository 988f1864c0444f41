/*
 * Implements TeuNetwork on top of an authenticated Retrofit service: every method awaits the
 * matching service call, takes the response's result and re-encodes it as JSON text with the
 * shared json instance. A missing result becomes an empty string. Callers therefore receive
 * serialized text rather than objects.
 */
package br.com.garnovio.japassou.empresas.teu.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.data.network.responses.PrevisionResponse
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class TeuNetworkImpl: TeuNetwork {
    /**
     * Built once in init, so every fetch reuses the same authenticated client.
     */
    private val service: TeuService

    init {
        // Authorized client: auth interceptor plus the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<TeuService>()
    }

    override suspend fun fetchTypes(): String {
        val response = service.typesAsync().await()
        // A null result yields "" instead of JSON. Nothing here catches errors, so a failed await
        // throws out to the caller.
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchCities(): String {
        val response = service.citiesAsync().await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchNearStops(lat: String, lng: String): String {
        // Coordinates are passed through unchanged as strings.
        val response = service.nearstopsAsync(lat, lng).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchBusStops(lineID: String): String {
        val response = service.busstopsAsync(lineID).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchLines(): String{
        val response = service.linesAsync().await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSchedules(lineValue: String): String {
        val response = service.schedulesAsync(lineValue).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchPrevisions(stopID: String): String{
        val response: PrevisionResponse = service.previsionsAsync(stopID).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchTracks(routeID: String): String{
        val response = service.tracksAsync(routeID).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchPositions(routeID: String): String {
        // Same pattern as the other methods, keyed by route ID.
        val response = service.positionsAsync(routeID).await()
        return response.result?.let{ json.encodeToString(it) } ?: ""
    }
}
