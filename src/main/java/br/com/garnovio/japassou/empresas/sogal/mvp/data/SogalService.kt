/*
 * Declares Retrofit GET endpoints under the sogal path. Each returns a Deferred that yields its
 * parsed response type when awaited.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp.data

import br.com.garnovio.japassou.data.network.responses.BaseResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface SogalService {

    @GET("sogal/types")
    fun typesAsync(): Deferred<BaseResponse>

    @GET("sogal/lines")
    fun linesAsync(): Deferred<LineResponse>

    @GET("sogal/schedules/{lineID}")
    fun schedulesAsync(@Path("lineID") lineID: String): Deferred<ScheduleResponse>

    @GET("sogal/tracks/{lineID}")
    fun tracksAsync(@Path("lineID") lineID: String): Deferred<TrackResponse>

    @GET("sogal/routes/{lineID}")
    fun routesAsync(@Path("lineID") lineID: String): Deferred<RouteResponse>
}
