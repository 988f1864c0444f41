/*
 * Declares suspend fetches that each return one kind of data as a JSON string, with schedules
 * defaulting to direction "GO".
 */
package br.com.garnovio.japassou.empresas.veppo.mvp.data

interface VeppoNetwork {

    suspend fun fetchTypes(): String
    suspend fun fetchInters(): String
    suspend fun fetchDirections(): String
    suspend fun fetchLocations(): String
    suspend fun fetchCities(): String
    suspend fun fetchSchedules(cityID: String, dateID: String, directionID: String = "GO"): String
}
