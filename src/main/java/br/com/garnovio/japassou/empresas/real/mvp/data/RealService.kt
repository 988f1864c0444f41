/*
 * Declares the Retrofit GET endpoints for lines, days, schedules and routes under the real path.
 * Each endpoint returns a Deferred that RealNetworkImpl awaits.
 */
package br.com.garnovio.japassou.empresas.real.mvp.data

import br.com.garnovio.japassou.data.network.responses.DayResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface RealService {

    @GET("real/lines")
    fun linesAsync(): Deferred<LineResponse>

    @GET("real/days")
    fun daysAsync(): Deferred<DayResponse>

    /**
     * The two IDs fill the path segments in order, so lineID 10 and dayID 2 request
     * real/schedules/10/2.
     */
    @GET("real/schedules/{lineID}/{dayID}")
    fun schedulesAsync(@Path("lineID") lineID: String, @Path("dayID") dayID: String): Deferred<ScheduleResponse>

    @GET("real/routes/{lineID}/{dayID}")
    fun routesAsync(@Path("lineID") lineID: String, @Path("dayID") dayID: String): Deferred<RouteResponse>

}
