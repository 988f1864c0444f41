/*
 * Suspend contract for fetching tickets as one serialized string.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp.data

interface CatsulNetwork {
    suspend fun fetchTickets(): String
}
