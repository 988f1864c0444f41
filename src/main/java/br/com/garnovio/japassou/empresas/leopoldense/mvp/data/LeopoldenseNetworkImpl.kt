/*
 * Fetches line, schedule and route responses through the authenticated Retrofit service, then
 * re-encodes each response's result field as a JSON string using the shared json instance. Each
 * method awaits its Deferred call and returns an empty string when result is null.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.data.network.responses.LineResponse
import br.com.garnovio.japassou.data.network.responses.RouteResponse
import br.com.garnovio.japassou.data.network.responses.ScheduleResponse
import br.com.garnovio.japassou.extensions.json

import kotlinx.serialization.encodeToString

class LeopoldenseNetworkImpl: LeopoldenseNetwork {

	private val service: LeopoldenseService

	init {
		// Shared client with the authorization interceptor and authenticator attached
		service = RetrofitBuilder.createServiceWithAuth<LeopoldenseService>()
	}

	override suspend fun fetchLines(): String {
		// await suspends until the HTTP call finishes; nothing here catches its failures, so they
		// reach the caller.
		val response: LineResponse = service.linesAsync().await()
		return when (response.result) {
			null -> ""
			else -> json.encodeToString(response.result)
		}
	}

	override suspend fun fetchSchedules(lineID: String): String {
		val response: ScheduleResponse = service.schedulesAsync(lineID).await()
		return when (response.result) {
			null -> ""
			else -> json.encodeToString(response.result)
		}
	}

	override suspend fun fetchRoutes(lineID: String): String {
		val response: RouteResponse = service.routesAsync(lineID).await()
		return when (response.result) {
			null -> ""
			else -> json.encodeToString(response.result)
		}
	}

}
