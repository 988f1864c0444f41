/*
 * Implements the fetch contract using the service built by RetrofitBuilder.createServiceWithAuth:
 * each method awaits the matching async call, then encodes its result field to a string with the
 * shared json instance. Nothing here catches errors, so any failure from await reaches the caller.
 */
package br.com.garnovio.japassou.empresas.mobilibus.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class MobilibusNetworkImpl : MobilibusNetwork {

    /**
     * Built once per instance and shared by all six fetches.
     */
    private val service: MobilibusService = RetrofitBuilder.createServiceWithAuth()

    override suspend fun fetchLines(cia: String): String {
        // A null result maps to an empty string instead of throwing.
        return service.linesAsync(cia).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSchedules(cia: String, lineValue: String): String {
        return service.schedulesAsync(cia, lineValue).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchRoutes(cia: String, lineValue: String): String {
        return service.routesAsync(cia, lineValue).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchTracks(cia: String, lineValue: String): String {
        return service.tracksAsync(cia, lineValue).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchStops(cia: String, lineValue: String): String {
        return service.stopsAsync(cia, lineValue).await().result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchPositions(cia: String, lineValue: String, lineID: String): String {
        // Same pattern, with lineID passed as a third argument.
        return service.positionsAsync(cia, lineValue, lineID).await().result?.let { json.encodeToString(it) } ?: ""
    }
}
