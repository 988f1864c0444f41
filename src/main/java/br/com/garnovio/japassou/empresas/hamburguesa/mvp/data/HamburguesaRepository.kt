/*
 * Returns the lines payload from CacheManager when an entry exists, and otherwise fetches it from
 * the network and stores it under the same key. The public cache field records whether the latest
 * call was a hit. The companion keeps one shared instance.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class HamburguesaRepository(private val company: String, private val network: HamburguesaNetwork) {
    var cache: CacheType = CacheType.MISS
    var result: String = ""

    suspend fun fetchLines(): String {
        // Reset on every call so that cache stays MISS unless the lookup below finds an entry.
        cache = CacheType.MISS
        result = ""

        // The company name and underscore lead the key, so prefix deletion such as
        // delStartsWith("<company>_") removes it.
        val key = "${company}_${"lines".md5()}"

        CacheManager.get(key)
            ?.let {
                cache = CacheType.HIT
                return it.value
            }

        return network.fetchLines()
            .also {
                CacheManager.add(key, it)
            }
    }

    companion object {
        @Volatile
        private var instance: HamburguesaRepository? = null

        /**
         * Double-checked locking: the first call's company and network are kept, and later calls
         * get that same instance whatever arguments they pass.
         */
        fun getInstance(company: String, network: HamburguesaNetwork): HamburguesaRepository = instance ?: synchronized(this) {
            instance ?: HamburguesaRepository(company, network).also { instance = it }
        }
    }
}
