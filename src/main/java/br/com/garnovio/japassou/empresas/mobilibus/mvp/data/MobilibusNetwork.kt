/*
 * Declares suspending fetches keyed by cia and, except for lines, lineValue; each returns its data
 * as a string rather than typed objects.
 */
package br.com.garnovio.japassou.empresas.mobilibus.mvp.data

interface MobilibusNetwork {
    suspend fun fetchLines(cia: String): String
    suspend fun fetchSchedules(cia: String, lineValue: String): String
    suspend fun fetchRoutes(cia: String, lineValue: String): String
    suspend fun fetchTracks(cia: String, lineValue: String): String
    suspend fun fetchStops(cia: String, lineValue: String): String
    suspend fun fetchPositions(cia: String, lineValue: String, lineID: String): String
}
