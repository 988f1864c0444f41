/*
 * Implements those fetches through a Retrofit service built with authorization attached. Each
 * method awaits the deferred response and encodes its result list back to text with the shared
 * json serializer. A null result becomes an empty string, while an empty list encodes to "[]", so
 * the two cases stay distinct for callers.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.serialization.encodeToString

class MetroplanNetworkImpl : MetroplanNetwork {
    private val service: MetroplanService

    init {
        // Shared client with the authorization interceptor and authenticator attached
        service = RetrofitBuilder.createServiceWithAuth<MetroplanService>()
    }

    override suspend fun fetchServices(companyID: String): String {
        val response = service.servicesAsync(companyID).await()
        // Encoding to one plain string lets the repository cache a single value per key; if await
        // throws, no string is returned and the repository stores nothing.
        return response.result?.let { json.encodeToString<List<Service>>(it) } ?: ""
    }

    override suspend fun fetchLines(companyID: String): String {
        val response = service.linesAsync(companyID).await()
        return response.result?.let { json.encodeToString<List<Line>>(it) } ?: ""
    }

    override suspend fun fetchSchedules(companyID: String, lineID: String): String {
        val response = service.schedulesAsync(companyID, lineID).await()
        return response.result?.let { json.encodeToString<List<Schedule>>(it) } ?: ""
    }

    override suspend fun fetchRoutes(companyID: String, lineID: String): String {
        val response = service.routesAsync(companyID, lineID).await()
        return response.result?.let { json.encodeToString<List<Route>>(it) } ?: ""
    }
}
