/*
 * Declares the Retrofit GET endpoints for Trensurb infos, stations and paths, each returning a
 * Deferred response that callers await.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp.data

import br.com.garnovio.japassou.data.network.responses.InfoResponse
import br.com.garnovio.japassou.data.network.responses.PathResponse
import br.com.garnovio.japassou.data.network.responses.StationResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET

interface TrensurbService {

    @GET("trensurb/infos")
    fun infosAsync(): Deferred<InfoResponse>

    @GET("trensurb/stations")
    fun stationsAsync(): Deferred<StationResponse>

    @GET("trensurb/paths")
    fun pathsAsync(): Deferred<PathResponse>

}
