/*
 * Declares the HTTP GET endpoints under the teu/ path, one method per resource, and Retrofit
 * builds a client from them at runtime. Each method returns a coroutine Deferred of a typed
 * response body for the caller to await. Path placeholders in braces are filled from the @Path
 * arguments.
 */
package br.com.garnovio.japassou.empresas.teu.mvp.data

import br.com.garnovio.japassou.data.network.responses.BusStopResponse
import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.NearStopResponse
import br.com.garnovio.japassou.data.network.responses.PositionResponse
import br.com.garnovio.japassou.data.network.responses.PrevisionResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface TeuService {
    @GET("teu/types")
    fun typesAsync(): Deferred<TypeResponse>

    @GET("teu/cities")
    fun citiesAsync(): Deferred<CityResponse>

    /**
     * Both coordinates become path segments, so a call with "-23.5" and "-46.6" requests
     * teu/nearstops/-23.5/-46.6, with Retrofit URL-encoding each value.
     */
    @GET("teu/nearstops/{lat}/{lng}")
    fun nearstopsAsync(
        @Path("lat") lat: String,
        @Path("lng") lng: String
    ): Deferred<NearStopResponse>

    @GET("teu/busstops/{lineID}")
    fun busstopsAsync(@Path("lineID") lineID: String): Deferred<BusStopResponse>

    @GET("teu/lines")
    fun linesAsync(): Deferred<LineResponse>

    @GET("teu/schedules/{lineValue}")
    fun schedulesAsync(@Path("lineValue") lineID: String): Deferred<ScheduleResponse>

    @GET("teu/previsions/{stopID}")
    fun previsionsAsync(@Path("stopID") stopID: String): Deferred<PrevisionResponse>

    @GET("teu/tracks/{routeID}")
    fun tracksAsync(@Path("routeID") routeID: String): Deferred<TrackResponse>

    @GET("teu/positions/{routeID}")
    fun positionsAsync(@Path("routeID") routeID: String): Deferred<PositionResponse>
}
