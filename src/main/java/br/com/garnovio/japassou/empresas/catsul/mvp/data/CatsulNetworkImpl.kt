/*
 * Fetches tickets through an authenticated Retrofit service and re-encodes the response's ticket
 * list into a string with the shared json serializer.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Ticket
import kotlinx.serialization.encodeToString

class CatsulNetworkImpl: CatsulNetwork {
    private val service: CatsulService

    init {
        // Service backed by the shared client with authorization interceptor and authenticator
        service = RetrofitBuilder.createServiceWithAuth<CatsulService>()
    }

    override suspend fun fetchTickets(): String {
        // Awaiting suspends until the call completes; a null result becomes an empty string.
        return  service.ticketsAsync().await()
            .result?.let { json.encodeToString<List<Ticket>>(it) } ?: ""
    }

}
