/*
 * Serves one company's transit data as raw strings. Lines, schedules, routes, tracks and stops are
 * read from CacheManager first and fetched from MobilibusNetwork only on a miss, while positions
 * always go to the network. Each cached fetch resets cache to MISS and sets it to HIT only when an
 * entry is found, so callers read cache right after a fetch.
 */
package br.com.garnovio.japassou.empresas.mobilibus.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class MobilibusRepository(
    private val company: String,
    private val network: MobilibusNetwork
) {
    /**
     * Holds the outcome of the latest cached fetch only, because each of them overwrites it;
     * fetchPositions never touches it.
     */
    var cache: CacheType = CacheType.MISS
    var result: String = ""

    // region Métodos de cache
    suspend fun fetchLines(): String {
        cache = CacheType.MISS
        result = ""

        val key = "${company}_${md5("lines")}"

        return CacheManager.get(key)?.let {
            cache = CacheType.HIT
            it.value
        }
            ?: network.fetchLines(company).apply {
                CacheManager.add(key, this)
            }
    }

    suspend fun fetchSchedules(lineValue: String): String {
        cache = CacheType.MISS

        // Only the label is hashed. For lineValue "101" the key is the company, an underscore,
        // then md5 of "101_schedules", so each company and resource gets its own entry.
        val key = "${company}_${md5("${lineValue}_schedules")}"

        return CacheManager.get(key)?.let {
            cache = CacheType.HIT
            it.value
        }
            ?: network.fetchSchedules(company, lineValue).apply {
                CacheManager.add(key, this)
            }
    }

    suspend fun fetchRoutes(lineValue: String): String {
        cache = CacheType.MISS

        val key = "${company}_${md5("${lineValue}_routes")}"

        return CacheManager.get(key)?.let {
            cache = CacheType.HIT
            it.value
        }
            ?: network.fetchRoutes(company, lineValue).apply {
                CacheManager.add(key, this)
            }
    }

    suspend fun fetchTracks(lineValue: String): String {
        cache = CacheType.MISS

        val key = "${company}_${md5("${lineValue}_tracks")}"

        return CacheManager.get(key)?.let {
            cache = CacheType.HIT
            it.value
        }
            ?: network.fetchTracks(company, lineValue).apply {
                CacheManager.add(key, this)
            }
    }

    suspend fun fetchStops(lineValue: String): String {
        cache = CacheType.MISS

        val key = "${company}_${md5("${lineValue}_stops")}"

        return CacheManager.get(key)?.let {
            cache = CacheType.HIT
            it.value
        }
            ?: run {
                // An empty answer is not stored, so later calls go back to the network instead of
                // returning an empty stop list as a hit.
                network.fetchStops(company, lineValue).apply {
                    // Sempre retorna o resultado do serviço, mas só adiciona no cache caso tenha resultados
                    if (this.isNotEmpty()) {
                        CacheManager.add(key, this)
                    }
                }
            }
    }
    // endregion

    // region Métodos sem cache
    suspend fun fetchPositions(lineValue: String, lineID: String): String {
        // Each call reaches the network and leaves cache unchanged.
        return network.fetchPositions(company, lineValue, lineID)
    }
    // endregion

    companion object {
        @Volatile
        private var instance: MobilibusRepository? = null

        fun getInstance(
            company: String,
            network: MobilibusNetwork
        ): MobilibusRepository {
            // The outer check skips locking once the instance exists. The inner check stops two
            // threads from both creating one. Once built, later calls return the first instance
            // and ignore their arguments.
            return instance ?: synchronized(this) {
                instance ?: MobilibusRepository(company, network).also {
                    instance = it
                }
            }
        }
    }
}
