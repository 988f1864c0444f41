/*
 * Suspending fetch calls that each return a raw String, keyed by city id and, for line data, a
 * line value; fetchPositions also takes a line id.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp.data

interface StadtbusNetwork {
    suspend fun fetchLines(cityID: String): String
    suspend fun fetchStops(cityID: String, lineValue: String): String
    suspend fun fetchSchedules(cityID: String, lineValue: String): String
    suspend fun fetchTracks(cityID: String, lineValue: String): String
    suspend fun fetchRoutes(cityID: String, lineValue: String): String
    suspend fun fetchPositions(cityID: String, lineValue: String, lineID: String): String
    suspend fun fetchCities(): String
}
