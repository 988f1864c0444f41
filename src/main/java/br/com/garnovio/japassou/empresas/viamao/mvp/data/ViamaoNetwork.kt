/*
 * Declares the suspend calls that fetch services, types, lines, schedules and routes, each
 * returned as a string.
 */
package br.com.garnovio.japassou.empresas.viamao.mvp.data

interface ViamaoNetwork {

    suspend fun fetchServices(): String

    suspend fun fetchTypes(): String

    suspend fun fetchLines(serviceID: String): String
    
    suspend fun fetchSchedules(lineID: String): String

    suspend fun fetchRoutes(lineID: String): String
}
