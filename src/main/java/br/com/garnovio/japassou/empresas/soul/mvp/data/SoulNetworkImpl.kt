/*
 * Implements those fetches over one service built by RetrofitBuilder.createServiceWithAuth. Every
 * method follows the same steps: call the service, await the response, and encode its result with
 * the shared json instance.
 */
package br.com.garnovio.japassou.empresas.soul.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class SoulNetworkImpl: SoulNetwork {
    /**
     * Created once when the instance is built, then reused by every fetch.
     */
    private val service = RetrofitBuilder.createServiceWithAuth(SoulService::class.java)

    override suspend fun fetchDirections(): String? {
        // The elvis fallback turns a null result into an empty string, so these methods never
        // return null despite the nullable type.
        val jsonString: String? = service.directionsAsync().await().result?.let {
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }

    override suspend fun fetchDays(): String? {
        val jsonString: String? = service.daysAsync().await().result?.let {
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }

    override suspend fun fetchLines(directionID: String): String? {
        val jsonString: String? = service.linesAsync(directionID).await().result?.let {
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }

    override suspend fun fetchSchedules(directionID: String, lineID: String, dayID: String): String? {
        // The direction, line and day IDs are passed straight through to the service in that
        // order.
        val jsonString: String? = service.schedulesAsync(directionID, lineID, dayID).await().result?.let{
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }

    override suspend fun fetchRoutes(directionID: String, lineID: String, dayID: String): String? {
        val jsonString: String? = service.routesAsync(directionID, lineID, dayID).await().result?.let{
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }

    /**
     * Tickets, like directions and days, take no ID.
     */
    override suspend fun fetchTickets(): String? {
        val jsonString: String? = service.ticketsAsync().await().result?.let {
            json.encodeToString(it)
        } ?: ""
        return jsonString
    }
}
