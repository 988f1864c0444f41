/*
 * Declares the Retrofit endpoints for the stadtbus backend, one GET per data kind, with cityID,
 * lineValue and lineID filled into the path. Each method returns a Deferred that a coroutine
 * awaits, which needs a call adapter for Deferred on the Retrofit instance.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp.data

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.PositionResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.StopResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface StadtbusService {

    @GET("stadtbus/cities")
    fun citiesAsync(): Deferred<CityResponse>

    /**
     * Lines are fetched per city, while the per-line endpoints below also need lineValue.
     */
    @GET("stadtbus/lines/{cityID}")
    fun linesAsync(
        @Path("cityID") cityID: String
    ): Deferred<LineResponse>

    @GET("stadtbus/schedules/{cityID}/{lineValue}")
    fun schedulesAsync(
        @Path("cityID") cityID: String, @Path("lineValue") lineValue: String
    ): Deferred<ScheduleResponse>

    @GET("stadtbus/routes/{cityID}/{lineValue}")
    fun routesAsync(
        @Path("cityID") cityID: String, @Path("lineValue") lineValue: String
    ): Deferred<RouteResponse>

    @GET("stadtbus/tracks/{cityID}/{lineValue}")
    fun tracksAsync(
        @Path("cityID") cityID: String, @Path("lineValue") lineValue: String
    ): Deferred<TrackResponse>

    @GET("stadtbus/stops/{cityID}/{lineValue}")
    fun stopsAsync(
        @Path("cityID") cityID: String, @Path("lineValue") lineValue: String
    ): Deferred<StopResponse>

    /**
     * Resolves to stadtbus/positions/{cityID}/{lineValue}/{lineID} relative to the base URL.
     * Retrofit URL-encodes each path value by default, so a lineValue containing a slash stays one
     * segment.
     */
    @GET("stadtbus/positions/{cityID}/{lineValue}/{lineID}")
    fun positionsAsync(
        @Path("cityID") cityID: String,
        @Path("lineValue") lineValue: String,
        @Path("lineID") lineID: String
    ): Deferred<PositionResponse>
}
