/*
 * Serves a company's transit data as raw strings. It checks CacheManager before calling
 * StadtbusNetwork, and stores each network reply under a derived key. Every cached fetch builds
 * that key from the company name, an underscore, and md5() of the request parameters plus a kind
 * suffix, so different kinds and parameters get separate entries. The cache field records whether
 * the most recent cached fetch was served from storage, so callers read it right after the call
 * they care about. One shared instance comes from getInstance.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class StadtbusRepository(
    private val company: String,
    private val network: StadtbusNetwork
) {
    /**
     * Each cached fetch resets this to MISS and sets it to HIT only when a stored entry is found;
     * fetchPositions leaves it untouched.
     */
    var cache = CacheType.MISS

    var result = ""

    suspend fun fetchCities(): String {
        cache = CacheType.MISS
        result = ""

        val hash = "${company}_${"cities".md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        // If the network call throws, the exception propagates before also runs, so nothing is
        // cached for that request.
        return network.fetchCities().also {
            CacheManager.add(hash, it)
        }
    }

    suspend fun fetchLines(cityID: String): String {
        cache = CacheType.MISS
        result = ""

        // For company "x" and cityID "7", the key is "x_" followed by md5() of "7_lines".
        val hash = "${company}_${("${cityID}_lines").md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        return network.fetchLines(cityID).also {
            CacheManager.add(hash, it)
        }
    }

    suspend fun fetchSchedules(
        cityID: String,
        lineValue: String
    ): String {
        cache = CacheType.MISS

        val hash = "${company}_${("${cityID}_${lineValue}_schedules").md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        return network.fetchSchedules(cityID, lineValue).also {
            CacheManager.add(hash, it)
        }
    }

    suspend fun fetchRoutes(
        cityID: String,
        lineValue: String
    ): String {
        cache = CacheType.MISS

        val hash = "${company}_${("${cityID}_${lineValue}_routes").md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        return network.fetchRoutes(cityID, lineValue).also {
            CacheManager.add(hash, it)
        }
    }

    suspend fun fetchTracks(
        cityID: String,
        lineValue: String
    ): String {
        cache = CacheType.MISS

        val hash = "${company}_${("${cityID}_${lineValue}_tracks").md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        return network.fetchTracks(cityID, lineValue).also {
            CacheManager.add(hash, it)
        }
    }

    suspend fun fetchStops(
        cityID: String,
        lineValue: String
    ): String {
        cache = CacheType.MISS

        val hash = "${company}_${("${cityID}_${lineValue}_stops").md5()}"
        val cacheBase = CacheManager.get(hash)
        if (cacheBase != null) {
            cache = CacheType.HIT
            return cacheBase.value
        }

        return network.fetchStops(cityID, lineValue).also {
            CacheManager.add(hash, it)
        }
    }

    /**
     * Positions skip the cache entirely, so every call reaches the network.
     */
    suspend fun fetchPositions(
        cityID: String,
        lineValue: String,
        lineID: String
    ) = network.fetchPositions(cityID, lineValue, lineID)

    companion object {
        @Volatile
        private var instance: StadtbusRepository? = null

        // The volatile read avoids locking once the instance exists, and the second check inside
        // synchronized stops two threads from building separate instances. Later calls return the
        // first instance and ignore their own arguments.
        fun getInstance(company: String, network: StadtbusNetwork) =
            instance ?: synchronized(this) {
                instance ?: StadtbusRepository(company, network).also { instance = it }
            }
    }
}
