/*
 * Declares suspending fetches that return strings: sources need a type ID, destinations add a
 * source ID, services and lines add a destination ID, and schedules take only a guid.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp.data

interface GuaibaNetwork {
    suspend fun fetchTypes(): String
    suspend fun fetchSources(typeID: String): String
    suspend fun fetchDestinations(typeID: String, sourceID: String): String
    suspend fun fetchServices(typeID: String, sourceID: String, destinationID: String): String
    suspend fun fetchLines(typeID: String, sourceID: String, destinationID: String): String
    suspend fun fetchSchedules(guid: String): String
}
