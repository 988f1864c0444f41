/*
 * Implements that call through an authenticated Retrofit service, awaiting the deferred response
 * and re-encoding its result field as JSON text.
 */
package br.com.garnovio.japassou.empresas.sinoscap.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class SinoscapNetworkImpl: SinoscapNetwork {
    private val service: SinoscapService

    init {
        service = RetrofitBuilder.createServiceWithAuth<SinoscapService>()
    }

    /**
     * A null result yields an empty string, which the repository still caches.
     */
    override suspend fun fetchLines(): String =
        service.linesAsync()
            .await()
            .result
            ?.let { json.encodeToString(it) } ?: ""
}
