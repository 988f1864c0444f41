/*
 * Declares the three fetches, each returning its list as a JSON string.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp.data

interface CaxienseNetwork {
    suspend fun fetchSources(): String
    suspend fun fetchDestinations(sourceID: String?): String
    suspend fun fetchSchedules(sourceID: String?, destinationID: String?): String
}
