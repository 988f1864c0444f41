/*
 * Declares Retrofit GET endpoints for a company's lines, schedules, routes, tracks, stops and
 * vehicle positions, each path starting with the company code. Every method returns a Deferred of
 * a typed response, so the Retrofit instance needs a call adapter that produces Deferred, and
 * callers await it in a coroutine.
 */
package br.com.garnovio.japassou.empresas.mobilibus.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.PositionResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.StopResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface MobilibusService {
    @GET("{cia}/lines")
    fun linesAsync(@Path("cia") cia: String): Deferred<LineResponse>

    /**
     * Path values are URL-encoded before substitution because encoded keeps its default of false.
     */
    @GET("{cia}/schedules/{lineValue}")
    fun schedulesAsync(
        @Path("cia") cia: String,
        @Path("lineValue") lineValue: String
    ): Deferred<ScheduleResponse>

    @GET("{cia}/routes/{lineValue}")
    fun routesAsync(
        @Path("cia") cia: String,
        @Path("lineValue") lineValue: String
    ): Deferred<RouteResponse>

    @GET("{cia}/tracks/{lineValue}")
    fun tracksAsync(
        @Path("cia") cia: String,
        @Path("lineValue") lineValue: String
    ): Deferred<TrackResponse>

    @GET("{cia}/stops/{lineValue}")
    fun stopsAsync(
        @Path("cia") cia: String,
        @Path("lineValue") lineValue: String
    ): Deferred<StopResponse>

    /**
     * Positions need both lineValue and lineID, filled into the path in that order.
     */
    @GET("{cia}/positions/{lineValue}/{lineID}")
    fun positionsAsync(
        @Path("cia") cia: String,
        @Path("lineValue") lineValue: String,
        @Path("lineID") lineID: String
    ): Deferred<PositionResponse>
}
