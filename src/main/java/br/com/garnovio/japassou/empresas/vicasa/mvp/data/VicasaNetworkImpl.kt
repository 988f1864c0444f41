/*
 * Fulfils the fetch contract through a Retrofit service, suspending on each deferred reply and
 * re-encoding its result payload as a JSON string with the shared json instance. Each method
 * follows one path: await the call, return an empty string when result is null, otherwise
 * serialize it. Exceptions thrown by await are not caught here and reach the caller.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class VicasaNetworkImpl : VicasaNetwork {
    /**
     * Created once in init and reused by every fetch.
     */
    private val service: VicasaService

    init {
        // Shared client with the authorization interceptor and the custom authenticator
        service = RetrofitBuilder.createServiceWithAuth<VicasaService>()
    }

    override suspend fun fetchSources(): String {
        val objects = service.sourcesAsync().await()
        // A null result becomes an empty string rather than an error; the same rule holds in every
        // method below.
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

    override suspend fun fetchDestinations(): String {
        val objects = service.destinationsAsync().await()
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

    override suspend fun fetchServices(): String {
        val objects = service.servicesAsync().await()
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

    override suspend fun fetchLines(
        sourceID: String,
        destinationID: String,
        serviceID: String
    ): String {
        val objects = service.linesAsync(sourceID, destinationID, serviceID).await()
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

    override suspend fun fetchSchedules(lineID: String): String {
        val objects = service.schedulesAsync(lineID).await()
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

    override suspend fun fetchTickets(): String {
        val objects = service.ticketsAsync().await()
        val array = objects.result ?: return ""

        return json.encodeToString(array)
    }

}
