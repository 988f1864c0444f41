/*
 * Contract for fetching line, schedule and route data as text.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp.data

interface LeopoldenseNetwork {
	suspend fun fetchLines(): String
	suspend fun fetchSchedules(lineID: String): String
	suspend fun fetchRoutes(lineID: String): String
}
