/*
 * Implements the network calls by awaiting the authenticated Retrofit service's deferred responses
 * and encoding each response's result field to a JSON string with the shared json serializer.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

internal class FeitoriaNetworkImpl : FeitoriaNetwork {

    private val service = RetrofitBuilder.createServiceWithAuth<FeitoriaService>()

    override suspend fun fetchLines(): String {
        // The elvis return leaves the whole method with an empty string when result is null, so
        // nothing is encoded.
        return json.encodeToString(
            service.linesAsync().await().result ?: return ""
        )
    }

    override suspend fun fetchSchedules(lineID: String): String {
        return json.encodeToString(
            service.schedulesAsync(lineID).await().result ?: return ""
        )
    }

    override suspend fun fetchRoutes(lineID: String): String {
        return json.encodeToString(
            service.routesAsync(lineID).await().result ?: return ""
        )
    }
}
