/*
 * Implements the network fetch by awaiting the authenticated service's lines call and encoding its
 * result as a JSON string.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class HamburguesaNetworkImpl : HamburguesaNetwork {
    private val service: HamburguesaService = RetrofitBuilder.createServiceWithAuth<HamburguesaService>()

    override suspend fun fetchLines(): String {

        // A null result becomes an empty string, which the repository still stores in the cache
        // like any other payload.
        return service.linesAsync().await().result
                ?.let {
                    json.encodeToString(it)
                } ?: ""
    }
}
