/*
 * Declares the Retrofit endpoints for the guaiba routes, each filling its path segments from @Path
 * arguments and returning a Deferred of the parsed response. The calls narrow step by step: types,
 * then sources for a type, destinations for a type and source, then services or lines for a type,
 * source and destination, while schedules take a guid.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp.data

import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface GuaibaService {

    @GET("guaiba/types")
    fun typesAsync(): Deferred<TypeResponse>

    @GET("guaiba/sources/{typeID}")
    fun sourcesAsync(@Path("typeID") typeID: String = ""): Deferred<CityResponse>

    /**
     * Returns the same CityResponse shape as sourcesAsync.
     */
    @GET("guaiba/destinations/{typeID}/{sourceID}")
    fun destinationsAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String): Deferred<CityResponse>

    @GET("guaiba/services/{typeID}/{sourceID}/{destinationID}")
    fun servicesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String): Deferred<ServiceResponse>

    @GET("guaiba/lines/{typeID}/{sourceID}/{destinationID}")
    fun linesAsync(@Path("typeID") typeID: String, @Path("sourceID") sourceID: String, @Path("destinationID") destinationID: String): Deferred<LineResponse>

    @GET("guaiba/schedules/{guid}")
    fun schedulesAsync(@Path("guid") guid: String): Deferred<ScheduleResponse>
}
