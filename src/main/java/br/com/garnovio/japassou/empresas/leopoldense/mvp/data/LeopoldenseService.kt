/*
 * Declares the Retrofit GET endpoints for lines, schedules and routes, each returning a Deferred
 * that callers await.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface LeopoldenseService {

	@GET("leopoldense/lines")
	fun linesAsync(): Deferred<LineResponse>

	/**
	 * lineID is put into the {lineID} path segment, for example leopoldense/schedules/12.
	 */
	@GET("leopoldense/schedules/{lineID}")
	fun schedulesAsync(@Path("lineID") lineID: String): Deferred<ScheduleResponse>

	@GET("leopoldense/routes/{lineID}")
	fun routesAsync(@Path("lineID") lineID: String): Deferred<RouteResponse>

}
