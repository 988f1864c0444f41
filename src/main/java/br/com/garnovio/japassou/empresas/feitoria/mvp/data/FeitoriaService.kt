/*
 * Retrofit endpoint definitions for the feitoria lines, routes and schedules paths, each returning
 * a Deferred that FeitoriaNetworkImpl awaits.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

@Suppress("unused")
internal interface FeitoriaService {
    @GET("feitoria/lines")
    fun linesAsync(): Deferred<LineResponse>

    @GET("feitoria/routes/{lineID}")
    fun routesAsync(@Path("lineID") lineID : String): Deferred<RouteResponse>

    @GET("feitoria/schedules/{lineID}")
    fun schedulesAsync(@Path("lineID") lineID : String): Deferred<ScheduleResponse>
}
