/*
 * Declares suspending fetch calls that each hand back a response as a string; lines and schedules
 * take identifier arguments.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp.data

interface VicasaNetwork {
    suspend fun fetchSources(): String
    suspend fun fetchDestinations(): String
    suspend fun fetchServices(): String
    suspend fun fetchLines(sourceID: String, destinationID: String, serviceID: String): String
    suspend fun fetchSchedules(lineID: String): String
    suspend fun fetchTickets(): String
}
