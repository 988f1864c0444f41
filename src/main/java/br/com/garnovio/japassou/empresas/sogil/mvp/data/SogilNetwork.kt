/*
 * Exposes the sogil queries as suspend calls that each return the raw response as a String. The ID
 * parameters keep a fixed order: type, source, destination, day, service, line. Trailing IDs
 * default to empty strings, so callers can pass only the leading filters.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp.data

import br.com.garnovio.japassou.data.network.requests.CarRequest

interface SogilNetwork {
    suspend fun fetchTypes(): String
    suspend fun fetchSources(typeID: String = ""): String
    suspend fun fetchDestinations(typeID: String, sourceID: String = ""): String
    suspend fun fetchServices(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = ""): String
    suspend fun fetchDays(typeID: String, sourceID: String = "", destinationID: String = ""): String
    suspend fun fetchLines(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = ""): String
    suspend fun fetchRoutes(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = "", lineID: String = ""): String
    suspend fun fetchSchedules(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = "", lineID: String = ""): String
    /**
     * Trips are selected by a CarRequest object rather than by ID strings.
     */
    suspend fun fetchTrips(body: CarRequest): String
    suspend fun fetchTracks(variantID: String): String
    suspend fun fetchCars(): String
    suspend fun fetchTickets(): String
    suspend fun fetchPositions(carID: String): String
    suspend fun fetchStaticlines(): String
}
