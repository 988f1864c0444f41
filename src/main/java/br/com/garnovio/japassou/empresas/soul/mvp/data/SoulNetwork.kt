/*
 * Declares suspending calls that fetch directions, days, lines, schedules, routes and tickets as
 * JSON text, with lines keyed by direction.
 */
package br.com.garnovio.japassou.empresas.soul.mvp.data

interface SoulNetwork {
    suspend fun fetchDirections(): String?
    suspend fun fetchDays(): String?
    suspend fun fetchLines(directionID: String): String?
    suspend fun fetchSchedules(directionID: String, lineID: String, dayID: String): String?
    suspend fun fetchRoutes(directionID: String, lineID: String, dayID: String): String?
    suspend fun fetchTickets(): String?
}
