/*
 * Declares the Retrofit GET endpoints for Veppo data, one per kind of data, each returning a
 * Deferred that the caller awaits for the parsed response.
 */
package br.com.garnovio.japassou.empresas.veppo.mvp.data

import br.com.garnovio.japassou.data.network.responses.BaseResponse
import br.com.garnovio.japassou.data.network.responses.CityResponse
import br.com.garnovio.japassou.data.network.responses.InterResponse
import br.com.garnovio.japassou.data.network.responses.LocationResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface VeppoService {
    @GET("veppo/types")
    fun typesAsync(): Deferred<TypeResponse>

    @GET("veppo/inters")
    fun intersAsync(): Deferred<InterResponse>

    /**
     * Unlike the other endpoints, directions are parsed only as the plain BaseResponse.
     */
    @GET("veppo/directions")
    fun directionsAsync(): Deferred<BaseResponse>

    @GET("veppo/locations")
    fun locationsAsync(): Deferred<LocationResponse>

    @GET("veppo/cities")
    fun citiesAsync(): Deferred<CityResponse>

    /**
     * The three arguments fill the path segments in order, so city 12, date 34 and the default
     * direction give veppo/schedules/12/34/GO.
     */
    @GET("veppo/schedules/{cityID}/{dateID}/{directionID}")
    fun schedulesAsync(
        @Path("cityID") cityID: String,
        @Path("dateID") dateID: String,
        @Path("directionID") directionID: String = "GO"
    ): Deferred<ScheduleResponse>
}
