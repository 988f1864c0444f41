/*
 * Declares Retrofit GET calls for vicasa source and destination cities, services, lines for a
 * source, destination and service triple, and schedules for each line. All paths are relative to
 * the base URL, and each call returns a Deferred.
 */
package br.com.garnovio.japassou.data.network.services

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface VicasaService {
    @GET("vicasa/sources")
    fun sourcesAsync(): Deferred<CityResponse?>

    @GET("vicasa/destinations")
    fun destinationsAsync(): Deferred<CityResponse?>

    @GET("vicasa/services")
    fun servicesAsync(): Deferred<ServiceResponse?>

    /**
     * The three IDs fill the path in parameter order, so arguments 1, 2, 3 give
     * vicasa/lines/1/2/3.
     */
    @GET("vicasa/lines/{sourceID}/{destinationID}/{serviceID}")
    fun linesAsync(@Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String, @Path("serviceID") serviceID: String): Deferred<LineResponse?>

    @GET("vicasa/schedules/{lineID}")
    fun schedulesAsync(@Path("lineID") lineID: String): Deferred<ScheduleResponse?>
}
