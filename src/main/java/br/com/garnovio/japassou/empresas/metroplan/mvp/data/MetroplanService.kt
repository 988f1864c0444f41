/*
 * Retrofit GET endpoints relative to the client's base URL: the company code fills {cia} and, for
 * schedules and routes, the line ID fills {lineID}. Each call returns a Deferred that the caller
 * awaits.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface MetroplanService {

    @GET("{cia}/services")
    fun servicesAsync(@Path("cia") cia: String): Deferred<ServiceResponse>

    @GET("{cia}/lines")
    fun linesAsync(@Path("cia") cia: String): Deferred<LineResponse>

    /**
     * With cia "x" and lineID "7" this requests x/schedules/7.
     */
    @GET("{cia}/schedules/{lineID}")
    fun schedulesAsync(
        @Path("cia") cia: String,
        @Path("lineID") lineID: String
    ): Deferred<ScheduleResponse>

    @GET("{cia}/routes/{lineID}")
    fun routesAsync(
        @Path("cia") cia: String,
        @Path("lineID") lineID: String
    ): Deferred<RouteResponse>
}
