/*
 * Declares the Retrofit GET endpoints under vicasa/. Each returns a Deferred that completes with
 * the parsed response type.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp.data

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import br.com.garnovio.japassou.data.network.responses.TicketResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface VicasaService {
    @GET("vicasa/sources")
    fun sourcesAsync(): Deferred<CityResponse>

    @GET("vicasa/destinations")
    fun destinationsAsync(): Deferred<CityResponse>

    @GET("vicasa/services")
    fun servicesAsync(): Deferred<ServiceResponse>

    @GET("vicasa/lines/{sourceID}/{destinationID}/{serviceID}")
    fun linesAsync(@Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("serviceID") serviceID: String): Deferred<LineResponse>

    /**
     * lineID 7 requests vicasa/schedules/7.
     */
    @GET("vicasa/schedules/{lineID}")
    fun schedulesAsync(@Path("lineID") lineID: String): Deferred<ScheduleResponse>

    @GET("vicasa/tickets")
    fun ticketsAsync(): Deferred<TicketResponse>
}
