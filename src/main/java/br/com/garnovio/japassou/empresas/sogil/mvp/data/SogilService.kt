/*
 * Declares the Retrofit endpoints for the sogil routes. Each GET fills its path template with one
 * argument per placeholder, and the single POST sends a CarRequest body. Every call returns a
 * Deferred of a typed response, so the Retrofit instance needs a call adapter that produces
 * Deferred and a converter that maps bodies into the response classes. Several endpoints have a
 * short and a long form, and the number of arguments selects between them.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp.data

import br.com.garnovio.japassou.data.network.requests.CarRequest
import br.com.garnovio.japassou.data.network.responses.CarResponse
import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.DayResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.PositionResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import br.com.garnovio.japassou.data.network.responses.StaticLineResponse
import br.com.garnovio.japassou.data.network.responses.TicketResponse
import br.com.garnovio.japassou.data.network.responses.TrackResponse
import br.com.garnovio.japassou.data.network.responses.TripResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SogilService {
    @GET("sogil/types")
    fun typesAsync(): Deferred<TypeResponse>

    /**
     * The default empty typeID fills the placeholder with nothing, so sourcesAsync() requests
     * sogil/sources/ with a trailing slash.
     */
    @GET("sogil/sources/{typeID}")
    fun sourcesAsync(@Path("typeID") typeID: String = "") : Deferred<CityResponse>

    /**
     * Path values are URL-encoded, so an ID such as "a/b" is sent as a%2Fb rather than as an extra
     * segment.
     */
    @GET("sogil/destinations/{typeID}/{sourceID}")
    fun destinationsAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String) : Deferred<CityResponse>

    /**
     * All four IDs are required here, and there is no shorter services form.
     */
    @GET("sogil/services/{typeID}/{sourceID}/{destinationID}/{dayID}")
    fun servicesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("dayID") dayID: String) : Deferred<ServiceResponse>

    /**
     * This is the short form without a destination: daysAsync("1", "2") requests sogil/days/1/2.
     * Adding a third ID selects the overload below, which requests sogil/days/1/2/3.
     */
    @GET("sogil/days/{typeID}/{sourceID}")
    fun daysAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String) : Deferred<DayResponse>

    @GET("sogil/days/{typeID}/{sourceID}/{destinationID}")
    fun daysAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String) : Deferred<DayResponse>

    /**
     * Destination and service are omitted, and dayID comes right after sourceID, so
     * linesAsync("1", "2", "5") requests sogil/lines/1/2/5.
     */
    @GET("sogil/lines/{typeID}/{sourceID}/{dayID}")
    fun linesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("dayID") dayID: String) : Deferred<LineResponse>

    @GET("sogil/lines/{typeID}/{sourceID}/{destinationID}/{dayID}/{serviceID}")
    fun linesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("dayID") dayID: String, @Path("serviceID") serviceID: String) : Deferred<LineResponse>

    /**
     * The short routes and schedules forms likewise skip destination and service, keeping the
     * order type, source, day, line.
     */
    @GET("sogil/routes/{typeID}/{sourceID}/{dayID}/{lineID}")
    fun routesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("dayID") dayID: String, @Path("lineID") lineID: String) : Deferred<RouteResponse>

    @GET("sogil/routes/{typeID}/{sourceID}/{destinationID}/{dayID}/{serviceID}/{lineID}")
    fun routesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("dayID") dayID: String, @Path("serviceID") serviceID: String, @Path("lineID") lineID: String) : Deferred<RouteResponse>

    @GET("sogil/schedules/{typeID}/{sourceID}/{dayID}/{lineID}")
    fun schedulesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("dayID") dayID: String, @Path("lineID") lineID: String) : Deferred<ScheduleResponse>

    @GET("sogil/schedules/{typeID}/{sourceID}/{destinationID}/{dayID}/{serviceID}/{lineID}")
    fun schedulesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("dayID") dayID: String, @Path("serviceID") serviceID: String, @Path("lineID") lineID: String) : Deferred<ScheduleResponse>

    @GET("sogil/cars")
    fun carsAsync() : Deferred<CarResponse>

    @GET("sogil/tickets")
    fun ticketsAsync() : Deferred<TicketResponse>

    @GET("sogil/staticlines")
    fun staticlinesAsync() : Deferred<StaticLineResponse>

    @GET("sogil/positions/{carID}")
    fun positionsAsync(@Path("carID") carID: String) : Deferred<PositionResponse>

    /**
     * Tracks are keyed only by variantID, independent of the type and source chain used by most
     * other GET calls.
     */
    @GET("sogil/tracks/{variantID}")
    fun tracksAsync(@Path("variantID") variantID: String) : Deferred<TrackResponse>

    /**
     * This is the only POST here: the configured converter writes the CarRequest as the request
     * body, and nothing goes in the path.
     */
    @POST("sogil/trips")
    fun tripsAsync(@Body body: CarRequest) : Deferred<TripResponse>
}
