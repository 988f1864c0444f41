/*
 * Declares Retrofit GET calls for visate lines, schedules, tracks, stops, positions and routes,
 * each returned as a Deferred that a coroutine awaits. All six paths begin with a slash. Retrofit
 * therefore keeps only the base URL's scheme, host and port, and uses /japassou/api/visate/ as the
 * start of the full path.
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

interface VisateService {
    @GET("/japassou/api/visate/lines")
    fun linesAsync(): Deferred<LineResponse?>

    @GET("/japassou/api/visate/schedules/{lineValue}")
    fun schedulesAsync(@Path("lineValue") lineValue: String): Deferred<ScheduleResponse?>

    /**
     * Omitting variantID fills its segment with an empty string. Both lineValue and variantID are
     * URL-encoded, so a slash inside either becomes %2F.
     */
    @GET("/japassou/api/visate/tracks/{lineValue}/{variantID}")
    fun tracksAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<TrackResponse?>

    @GET("/japassou/api/visate/stops/{lineValue}/{variantID}")
    fun stopsAsync(@Path("lineValue") lineValue: String, @Path("variantID") variantID: String = ""): Deferred<StopResponse?>

    @GET("/japassou/api/visate/positions/{lineValue}/{lineID}")
    fun positionsAsync(@Path("lineValue") lineValue: String, @Path("lineID") lineID: String): Deferred<PositionResponse?>

    @GET("/japassou/api/visate/routes/{lineValue}")
    fun routesAsync(@Path("lineValue") lineValue: String): Deferred<RouteResponse?>

}
