/*
 * Declares Retrofit GET calls for vimsa lines, schedules, tracks, stops, positions and routes,
 * each returned as a Deferred. The paths come in two kinds. Lines and schedules are relative and
 * resolve against the base URL. The other four start with a slash, so they replace the base URL's
 * whole path with /japassou/api/vimsa/.
 */
package br.com.garnovio.japassou.data.network.services

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.PositionResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.StopResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface VimsaService {
    @GET("vimsa/lines")
    fun linesAsync(): Deferred<LineResponse?>

    @GET("vimsa/schedules/{lineValue}")
    fun schedulesAsync(@Path("lineValue") lineValue: String): Deferred<ScheduleResponse?>

    /**
     * For this leading-slash path, only the scheme, host and port of the base URL are kept, and
     * any path the base URL has is dropped.
     */
    @GET("/japassou/api/vimsa/tracks/{lineValue}/{variantID}")
    fun tracksAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<TrackResponse?>

    @GET("/japassou/api/vimsa/stops/{lineValue}/{variantID}")
    fun stopsAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<StopResponse?>

    @GET("/japassou/api/vimsa/positions/{lineValue}/{lineID}")
    fun positionsAsync(@Path("lineValue") lineValue: String, @Path("lineID") lineID: String): Deferred<PositionResponse?>

    @GET("/japassou/api/vimsa/routes/{lineValue}")
    fun routesAsync(@Path("lineValue") lineValue: String): Deferred<RouteResponse?>

}
