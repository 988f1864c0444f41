/*
 * Declares the three suspending Trensurb fetches, each returning its payload as a string.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp.data

interface TrensurbNetwork {

    // /trensurb/infos
    suspend fun fetchInfos(): String

    // /trensurb/stations
    suspend fun fetchStations(): String

    // /trensurb/paths
    suspend fun fetchPaths(): String
}
