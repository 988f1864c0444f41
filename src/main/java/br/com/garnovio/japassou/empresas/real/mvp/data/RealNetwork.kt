/*
 * Declares the four remote fetches for this company, each returning its payload as a JSON string.
 */
package br.com.garnovio.japassou.empresas.real.mvp.data

interface RealNetwork {

    suspend fun fetchLines(): String
    suspend fun fetchDays(): String
    suspend fun fetchSchedules(lineID: String, dayID: String): String
    suspend fun fetchRoutes(lineID: String, dayID: String): String

}
