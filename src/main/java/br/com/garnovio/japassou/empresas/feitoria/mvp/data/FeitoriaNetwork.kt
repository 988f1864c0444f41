/*
 * Suspend calls that fetch lines, routes and schedules, each returned as one string.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp.data

internal interface FeitoriaNetwork {
    // Lines
    suspend fun fetchLines(): String

    // Routes
    suspend fun fetchRoutes(lineID : String): String

    suspend fun fetchSchedules(lineID: String): String
}
