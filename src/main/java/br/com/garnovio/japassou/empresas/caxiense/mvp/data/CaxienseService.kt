/*
 * Retrofit interface for the company's endpoints; each method returns a Deferred that the caller
 * awaits for the parsed city or schedule response.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp.data

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface CaxienseService {
    @GET("caxiense/sources")
    fun sourcesAsync(): Deferred<CityResponse>

    @GET("caxiense/destinations/{sourceID}")
    fun destinationsAsync(@Path("sourceID") sourceID: String?):
            Deferred<CityResponse>

    @GET("caxiense/schedules/{sourceID}/{destinationID}")
    fun schedulesAsync(@Path("sourceID") sourceID: String?,
                       @Path("destinationID") destinationID: String?):
            Deferred<ScheduleResponse>
}
