/*
 * Declares suspending fetch operations that each return a raw String body, leaving parsing to the
 * caller.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp.data

interface TranscalNetwork {

    suspend fun fetchAddresses(): String

    suspend fun fetchCities(): String

    suspend fun fetchDays(): String

    /**
     * Only dayID is required; the other filters default to empty strings when omitted.
     */
    suspend fun fetchLines(
            dayID: String,
            cityID: String = "",
            addressID: String = "",
            serviceID: String = ""): String

    suspend fun fetchRoutes(dayID: String, lineID: String): String

    suspend fun fetchSchedules(dayID: String, lineID: String): String

    suspend fun fetchServices(): String

    suspend fun fetchTickets(): String

    suspend fun fetchTypes(): String

}
