/*
 * Declares the HTTP GET endpoints for one company's transit data as a Retrofit interface. Each
 * call returns a Deferred, which the caller awaits to get the parsed response body.
 */
package br.com.garnovio.japassou.empresas.viamao.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.data.network.responses.ServiceResponse
import br.com.garnovio.japassou.data.network.responses.TypeResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path

interface ViamaoService {
  @GET("viamao/services")
  fun servicesAsync(): Deferred<
      ServiceResponse>

  @GET("viamao/types")
  fun typesAsync(): Deferred<
      TypeResponse>

  /**
   * The serviceID is placed into the path, so a value of "12" requests viamao/lines/12.
   */
  @GET("viamao/lines/{serviceID}")
  fun linesAsync(@Path("serviceID") serviceID: String): Deferred<
      LineResponse>

  /**
   * Schedules, and routes below, take a line ID in their path rather than a service ID.
   */
  @GET("viamao/schedules/{lineID}")
  fun schedulesAsync(@Path("lineID") lineID: String): Deferred<
      ScheduleResponse>

  @GET("viamao/routes/{lineID}")
  fun routesAsync(@Path("lineID") lineID: String): Deferred<
      RouteResponse>
}
