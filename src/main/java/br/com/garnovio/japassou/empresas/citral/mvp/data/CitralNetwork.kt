/*
 * Declares the three suspending fetches for origins, destinations by origin and schedules, each
 * returning text.
 */
package br.com.garnovio.japassou.empresas.citral.mvp.data

interface CitralNetwork {
    suspend fun fetchSources(): String
    suspend fun fetchDestinations(sourceID: String): String
    suspend fun fetchSchedules(tID: String, sID: String, ssID: String, sourceID: String, destinationID: String, dateTrip: String): String
}
