/*
 * Declares the Retrofit endpoints under citral/, each returning a Deferred that the network class
 * awaits; every argument fills a path segment, so a schedule lookup puts all six values into the
 * URL in the listed order.
 */
package br.com.garnovio.japassou.empresas.citral.mvp.data

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface CitralService {
    @GET("citral/sources")
    fun sourcesAsync(): Deferred<CityResponse>

    @GET("citral/destinations/{sourceID}")
    fun destinationsAsync(@Path("sourceID") sourceID: String): Deferred<CityResponse>

    @GET("citral/schedules/{tID}/{sID}/{ssID}/{sourceID}/{destinationID}/{dateTrip}")
    fun schedulesAsync(@Path("tID") tID: String, @Path("sID") sID: String, @Path("ssID") ssID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("dateTrip") dateTrip: String): Deferred<ScheduleResponse>
}
