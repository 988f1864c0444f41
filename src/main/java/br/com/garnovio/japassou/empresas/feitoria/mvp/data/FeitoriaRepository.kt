/*
 * Serves lines, routes and schedules for one company through a cache. Each fetch builds a key and
 * returns the value stored in CacheManager if there is one. Otherwise it calls the network and
 * stores the fetched string, even an empty one. One shared instance is kept, and the cache field
 * reports whether the latest fetch was a hit.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

internal class FeitoriaRepository(
    private val company: String,
    private val network: FeitoriaNetwork
) {
    /**
     * Reset to MISS at the start of every fetch and set to HIT only when the value came from
     * CacheManager.
     */
    var cache = CacheType.MISS

    companion object {
        @Volatile
        private var instance: FeitoriaRepository? = null

        /**
         * Double-checked locking: once the instance exists, later calls return it and ignore their
         * company and network arguments.
         */
        fun getInstance(company: String, network: FeitoriaNetwork) : FeitoriaRepository {
            return instance ?: synchronized(this) {
                instance ?: FeitoriaRepository(company, network).also { instance = it }
            }
        }
    }

    var result = ""

    suspend fun fetchLines(): String {
        cache = CacheType.MISS

        result = ""

        val key = "${company}_${"lines".md5()}"
        val cached = CacheManager.get(key)
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }
        else {
            val fetched = network.fetchLines()
            CacheManager.add(key, fetched)
            return fetched
        }
    }

    suspend fun fetchSchedules(lineID: String): String {
        cache = CacheType.MISS

        val key = "${company}_${"${lineID}schedules".md5()}"
        val cached = CacheManager.get(key)
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        } else {
            val fetched = network.fetchSchedules(lineID)
            CacheManager.add(key, fetched)
            return fetched
        }
    }

    suspend fun fetchRoutes(lineID: String): String {
        cache = CacheType.MISS

        result = ""

        val key = "${company}_${"${lineID}routes".md5()}"
        val cached = CacheManager.get(key)
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        } else {
            val fetched = network.fetchRoutes(lineID)
            CacheManager.add(key, fetched)
            return fetched
        }
    }
}
