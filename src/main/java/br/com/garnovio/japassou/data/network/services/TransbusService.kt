/*
 * Declares Retrofit GET calls for transbus lines, schedules, tracks, stops, positions and routes.
 * No path starts with a slash, so each one resolves relative to the Retrofit base URL. Every call
 * returns a Deferred, so the Retrofit instance needs a call adapter that produces Deferred.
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

interface TransbusService {
    @GET("transbus/lines")
    fun linesAsync(): Deferred<LineResponse?>

    @GET("transbus/schedules/{lineValue}")
    fun schedulesAsync(@Path("lineValue") lineValue: String): Deferred<ScheduleResponse?>

    /**
     * Path values are URL-encoded, so a lineValue containing a slash is sent as %2F instead of
     * adding a segment. Leaving out variantID puts an empty string in its segment.
     */
    @GET("transbus/tracks/{lineValue}/{variantID}")
    fun tracksAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<TrackResponse?>

    @GET("transbus/stops/{lineValue}/{variantID}")
    fun stopsAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<StopResponse?>

    @GET("transbus/positions/{lineValue}/{lineID}")
    fun positionsAsync(@Path("lineValue") lineValue: String, @Path("lineID") lineID: String): Deferred<PositionResponse?>

    @GET("transbus/routes/{lineValue}")
    fun routesAsync(@Path("lineValue") lineValue: String): Deferred<RouteResponse?>

}
