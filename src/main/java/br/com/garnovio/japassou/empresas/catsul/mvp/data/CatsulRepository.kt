/*
 * Serves one company's tickets from the cache first, and otherwise calls the network and caches
 * what it returns. Each fetch resets cache to MISS and sets HIT only when the lookup finds an
 * entry.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class CatsulRepository(
    private val company: String,
    private val network: CatsulNetwork
) {
    var cache: CacheType = CacheType.MISS
    var result: String = ""

    companion object {
        /**
         *  Volatile is required for the double-checked locking below.
         */
        @Volatile
        private var INSTANCE: CatsulRepository? = null

        /**
         * Only the first call's company and network are kept; later calls get that same instance
         * whatever they pass.
         */
        fun getInstance(company: String, network: CatsulNetwork): CatsulRepository =
            INSTANCE ?: synchronized(this){
                INSTANCE ?: CatsulRepository(company, network).also {
                    INSTANCE = it
                }
            }
    }

    suspend fun fetchTickets(): String {
        cache = CacheType.MISS
        result = ""

        // For company "abc" the key is "abc_" followed by the md5 of "tickets".
        val key = "${company}_${"tickets".md5()}"

        CacheManager.get(key)?.apply {
            cache = CacheType.HIT
            return value
        }

        // The network value goes to the cache even when it is an empty string.
        network.fetchTickets().also {
            CacheManager.add(key, it)
        }.run {
            return this
        }
    }

}
