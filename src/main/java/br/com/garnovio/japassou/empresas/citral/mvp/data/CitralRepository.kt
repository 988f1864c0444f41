/*
 * Puts a cache in front of the network fetches. Each method builds a key from the company and an
 * MD5 of its arguments, returns the stored value on a hit, and otherwise fetches and stores the
 * text. The cache field records whether the last call hit, so callers should read it right after
 * that call, since the field is shared on one process-wide instance.
 */
package br.com.garnovio.japassou.empresas.citral.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5
import br.com.garnovio.japassou.models.CacheBase

class CitralRepository(private val company: String, private val network: CitralNetwork) {
    companion object {
        @Volatile
        private var instance: CitralRepository? = null
        /**
         * Only the first call's company and network are kept; later calls get that same instance
         * whatever arguments they pass.
         */
        fun getInstance(company: String, network: CitralNetwork): CitralRepository =
            instance ?: synchronized(this) {
                instance ?: CitralRepository(company, network).also { instance = it }
            }
    }

    var cache: CacheType = CacheType.MISS
    var result: String = ""

    suspend fun fetchSources(): String {
        result = ""
        cache = CacheType.MISS
        var key = "${company}_${"sources".md5()}"
        var cacheBase: CacheBase? = CacheManager.get(key)
        val data: String

        if (cacheBase == null) {
            data = network.fetchSources()
            // Empty text from the network is stored too, so later calls return it as a hit.
            CacheManager.add(key, data)
        } else {
            cache = CacheType.HIT
            data = cacheBase.value
        }

        return data
    }

    suspend fun fetchDestinations(sourceID: String): String {
        result = ""
        cache = CacheType.MISS
        var key = "${company}_${("$sourceID" + "_destinations").md5()}"
        var cacheBase: CacheBase? = CacheManager.get(key)
        val data: String

        if (cacheBase == null) {
            data = network.fetchDestinations(sourceID)
            CacheManager.add(key, data)
        } else {
            cache = CacheType.HIT
            data = cacheBase.value
        }

        return data
    }

    suspend fun fetchSchedules(tID: String, sID: String, ssID: String, sourceID: String, destinationID: String, dateTrip: String): String {
        cache = CacheType.MISS
        // Joining with | keeps fields apart, so "a" then "bc" and "ab" then "c" hash differently,
        // unless an argument itself contains |.
        var key = "${company}_${("$tID" + "|" + "$sID" + "|" + "$ssID" + "|" + "$sourceID" + "|" + "$destinationID" + "|" + "$dateTrip" + "_schedules").md5()}"
        var cacheBase: CacheBase? = CacheManager.get(key)
        val data: String

        if (cacheBase == null) {
            data = network.fetchSchedules(
                tID,
                sID,
                ssID,
                sourceID,
                destinationID,
                dateTrip
            )
            CacheManager.add(key, data)
        } else {
            cache = CacheType.HIT
            data = cacheBase.value
        }

        return data
    }
}
