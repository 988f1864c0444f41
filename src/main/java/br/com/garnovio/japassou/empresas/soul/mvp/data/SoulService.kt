package br.com.garnovio.japassou.empresas.soul.mvp.data

import br.com.garnovio.japassou.data.network.responses.DayResponse
import br.com.garnovio.japassou.data.network.responses.DirectionResponse
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.TicketResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * An interface which is used to interact with the rest service.
 *
 * This calls are implemented using Kotlin co-routines.
 */
interface SoulService {

    /**
     * A REST method for obtain the tickets information.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/tickets")
    fun ticketsAsync(): Deferred<TicketResponse>

    /**
     * A REST method for obtain the used directions.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/directions")
    fun directionsAsync(): Deferred<DirectionResponse>

    /**
     * A REST method for obtain the used days.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/days")
    fun daysAsync(): Deferred<DayResponse>

    /**
     * A REST method for obtain the used lines.
     *
     * - [directionID] the direction identifier.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/lines/{directionID}")
    fun linesAsync(@Path("directionID") directionID: String): Deferred<LineResponse>

    /**
     * A REST method for obtain the used schedules.
     *
     * - [directionID] the direction identifier.
     *
     * - [lineID] the line identifier.
     *
     * - [dayID] the day identifier.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/schedules/{directionID}/{lineID}/{dayID}")
    fun schedulesAsync(
            @Path("directionID") directionID: String,
            @Path("lineID") lineID: String,
            @Path("dayID") dayID: String): Deferred<ScheduleResponse>

    /**
     * A REST method for obtain the used routes.
     *
     * - [directionID] the direction identifier.
     *
     * - [lineID] the line identifier.
     *
     * - [dayID] the day identifier.
     *
     * ---
     * @return A Deferred instance, in which the data can be obtained.
     */
    @GET("soul/routes/{directionID}/{lineID}/{dayID}")
    fun routesAsync(
            @Path("directionID") directionID: String,
            @Path("lineID") lineID: String,
            @Path("dayID") dayID: String): Deferred<RouteResponse>
}
