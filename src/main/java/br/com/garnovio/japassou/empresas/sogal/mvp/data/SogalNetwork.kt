/*
 * Suspending fetches, each returning one data set as a String; three take a line ID.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp.data

interface SogalNetwork {
    suspend fun fetchTypes(): String
    suspend fun fetchLines(): String
    suspend fun fetchSchedules(lineID: String): String
    suspend fun fetchTracks(lineID: String): String
    suspend fun fetchRoutes(lineID: String): String
}
