/*
 * Declares the Retrofit endpoints for Transcal data, each a GET under the transcal/ path that
 * returns a Deferred of a typed response. Because of that return type, the Retrofit instance that
 * builds this interface needs a call adapter that produces Deferred.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp.data

import br.com.garnovio.japassou.data.network.responses.AddressResponse
import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.DayResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import br.com.garnovio.japassou.data.network.responses.TicketResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface TranscalService {

    @GET("transcal/types")
    fun typesAsync(): Deferred<TypeResponse>

    @GET("transcal/days")
    fun daysAsync(): Deferred<DayResponse>

    @GET("transcal/cities")
    fun citiesAsync(): Deferred<CityResponse>

    @GET("transcal/services")
    fun servicesAsync(): Deferred<ServiceResponse>

    @GET("transcal/addresses")
    fun addressesAsync(): Deferred<AddressResponse>

    /**
     * The two linesAsync overloads differ only in argument count. This one puts dayID then
     * addressID into the path, while the next puts dayID, cityID and serviceID, so callers pick
     * the endpoint by which IDs they pass.
     */
    @GET("transcal/lines/{dayID}/{addressID}")
    fun linesAsync(@Path("dayID") dayID: String,
            @Path("addressID") addressID: String): Deferred<LineResponse>

    @GET("transcal/lines/{dayID}/{cityID}/{serviceID}")
    fun linesAsync(@Path("dayID") dayID: String,
                   @Path("cityID") cityID: String,
                   @Path("serviceID") serviceID: String): Deferred<LineResponse>

    @GET("transcal/schedules/{dayID}/{lineID}")
    fun schedulesAsync(@Path("dayID") dayID: String,
                       @Path("lineID") lineID: String): Deferred<ScheduleResponse>

    @GET("transcal/routes/{dayID}/{lineID}")
    fun routesAsync(@Path("dayID") dayID: String,
                   @Path("lineID") lineID: String): Deferred<RouteResponse>

    @GET("transcal/tickets")
    fun ticketsAsync(): Deferred<TicketResponse>

}
