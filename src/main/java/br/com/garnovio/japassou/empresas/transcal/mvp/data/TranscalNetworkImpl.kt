/*
 * Fetches reference data through an authenticated service built from TranscalService and returns
 * each result re-encoded as a JSON string with the shared json instance. Every fetch method awaits
 * one deferred call, reads its result and serializes it. A null result becomes an empty string
 * instead of JSON.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.extensions.json

import kotlinx.serialization.encodeToString

class TranscalNetworkImpl: TranscalNetwork {

    /**
     * Created once per instance and shared by every fetch method.
     */
    private val service: TranscalService = RetrofitBuilder.createServiceWithAuth<TranscalService>()

    override suspend fun fetchTypes(): String {
        // No failure from await is caught here, so it reaches the caller.
        val response = service.typesAsync().await()
        // A null result returns "" rather than "null" or an empty JSON array.
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchDays(): String {
        val response = service.daysAsync().await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchCities(): String {
        val response = service.citiesAsync().await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchServices(): String {
        val response = service.servicesAsync().await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchAddresses(): String {
        val response = service.addressesAsync().await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchLines(dayID: String, cityID: String, addressID: String, serviceID: String): String {

        // An empty serviceID sends only dayID and addressID, ignoring cityID. Any other value
        // sends dayID, cityID and serviceID, ignoring addressID.
        val response: LineResponse = if (serviceID == "") {
            service.linesAsync(dayID, addressID).await()
        } else {
            service.linesAsync(dayID, cityID, serviceID).await()
        }
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchSchedules(dayID: String, lineID: String): String {
        val response = service.schedulesAsync(dayID, lineID).await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    /**
     * Takes the same day and line identifiers as fetchSchedules.
     */
    override suspend fun fetchRoutes(dayID: String, lineID: String): String {
        val response = service.routesAsync(dayID, lineID).await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }

    override suspend fun fetchTickets(): String {
        val response = service.ticketsAsync().await()
        return response.result?.let { json.encodeToString(it) } ?: ""
    }
}
