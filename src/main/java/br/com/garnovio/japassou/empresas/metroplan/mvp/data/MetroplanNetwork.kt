/*
 * Suspending fetches for a company's services and lines, and for one line's schedules and routes,
 * each returned as a string.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp.data

interface MetroplanNetwork {
    suspend fun fetchServices(companyID: String): String
    suspend fun fetchLines(companyID: String): String
    suspend fun fetchSchedules(companyID: String, lineID: String): String
    suspend fun fetchRoutes(companyID: String, lineID: String): String
}
