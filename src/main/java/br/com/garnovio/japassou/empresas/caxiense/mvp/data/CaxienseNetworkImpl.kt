/*
 * Calls the authorized Retrofit service, awaits each deferred response and re-encodes its result
 * list as a JSON string. A null result gives an empty string instead. The same json instance
 * decodes these strings in the model layer.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.encodeToString

class CaxienseNetworkImpl : CaxienseNetwork {
    // Retrofit service with the authorization interceptor and authenticator attached
    private val service: CaxienseService = RetrofitBuilder.createServiceWithAuth<CaxienseService>()

    override suspend fun fetchSources(): String {
        val response = service.sourcesAsync().await()

        return response.result.takeIf {
            it != null
        }?.let {
            // The explicit List<City> type picks the list serializer. return@let only leaves the
            // lambda, so a null result still falls through to the elvis.
            return@let json.encodeToString<List<City>>(it)
        } ?: ""
    }

    override suspend fun fetchDestinations(sourceID: String?): String {
        // sourceID goes to the service unchanged, even when it is null.
        val response = service.destinationsAsync(sourceID).await()
        return response.result.takeIf {
            it != null
        }?.let {
            return@let json.encodeToString<List<City>>(it)
        } ?: ""
    }

    /**
     * sourceID and destinationID fill the path segments of the same names; either may be null and
     * is passed on unchanged.
     */
    override suspend fun fetchSchedules(sourceID: String?, destinationID: String?): String {
        val response =
            service.schedulesAsync(sourceID = sourceID, destinationID = destinationID).await()

        return response.result.takeIf {
            it != null
        }?.let {
            return@let json.encodeToString<List<Schedule>>(it)
        } ?: ""
    }
}
