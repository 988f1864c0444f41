/*
 * Fetches Trensurb infos, stations and paths through a Retrofit service built with authorization.
 * Each call awaits its deferred response and encodes only the response's result field back into a
 * JSON string with the shared json serializer.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json

import kotlinx.serialization.encodeToString

class TrensurbNetworkImpl : TrensurbNetwork {

    private val service: TrensurbService

    init {
        // Client with the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<TrensurbService>()
    }

    override suspend fun fetchInfos(): String {
        val infoResponse = service.infosAsync().await()
        // A null result becomes an empty string, so callers get "" instead of null.
        return infoResponse.result?.let { json.encodeToString(it) }.orEmpty()
    }

    override suspend fun fetchStations(): String {
        val stationResponse = service.stationsAsync().await()
        return stationResponse.result?.let { json.encodeToString(it) }.orEmpty()
    }

    override suspend fun fetchPaths(): String {
        val pathResponse = service.pathsAsync().await()
        return pathResponse.result?.let { json.encodeToString(it) }.orEmpty()
    }

}
