/*
 * Declares suspending fetches that each return one kind of transit data (types, cities, nearby
 * stops, a line's stops, lines, schedules, previsions, tracks, positions) as a String.
 */
package br.com.garnovio.japassou.empresas.teu.mvp.data

interface TeuNetwork {
    suspend fun fetchTypes(): String
    suspend fun fetchCities(): String
    suspend fun fetchNearStops(lat: String, lng: String): String
    suspend fun fetchBusStops(lineID: String): String
    suspend fun fetchLines(): String
    suspend fun fetchSchedules(lineValue: String): String
    suspend fun fetchPrevisions(stopID: String): String
    suspend fun fetchTracks(routeID: String): String
    suspend fun fetchPositions(routeID: String): String
}
