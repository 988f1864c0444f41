/*
 * Returns raw response text for one company's transit data, reading CacheManager first and falling
 * back to TeuNetwork on a miss. Each cached method builds its key from the company, an underscore
 * and the md5 of a request-specific string, then stores the network body under that same key.
 * Previsions and positions go straight to the network and are never cached. Every call overwrites
 * the cache and result fields, so they describe only the latest request on the one shared instance
 * that getInstance hands out.
 */
package br.com.garnovio.japassou.empresas.teu.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class TeuRepository(private val company: String, private val network: TeuNetwork) {
    /**
     * Each fetch resets this to MISS at its start, and it becomes HIT only when CacheManager
     * returned an entry.
     */
    var cache: CacheType = CacheType.MISS
    /**
     * Holds the network body of the last fetch; on a cache hit it stays empty, because the cached
     * value is returned without being assigned here.
     */
    var result: String = ""

    suspend fun fetchTypes(): String {
        cache = CacheType.MISS
        result = ""
        // A return inside apply exits fetchTypes itself, so the network call below runs only when
        // get returned null.
        CacheManager.get("${company}_${"types".md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        result = network.fetchTypes()
        val key = "${company}_${"types".md5()}"
        CacheManager.add(key, result)
        return result
    }

    suspend fun fetchCities(): String {
        cache = CacheType.MISS
        result = ""
        CacheManager.get("${company}_${"cities".md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        val body = network.fetchCities().also { result = it }
        val key = "${company}_${"cities".md5()}"
        CacheManager.add(key, body)
        return body
    }

    suspend fun fetchNearStops(lat: String, lng: String): String {
        cache = CacheType.MISS
        result = ""
        // Coordinates are joined with no separator, so lat "1" and lng "2" give the key company +
        // "_" + md5 of "12nearstops".
        CacheManager.get("${company}_${("$lat$lng" + "nearstops").md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        result = network.fetchNearStops(lat, lng)
        val key = "${company}_${("$lat$lng" + "nearstops").md5()}"
        CacheManager.add(key, result)
        return result
    }

    suspend fun fetchBusStops(lineID: String): String {
        cache = CacheType.MISS
        result = ""
        CacheManager.get("${company}_${(lineID + "busstops").md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        result = network.fetchBusStops(lineID)
        val key = "${company}_${(lineID + "busstops").md5()}"
        CacheManager.add(key, result)
        return result
    }

    suspend fun fetchLines(): String {
        cache = CacheType.MISS
        result = ""
        CacheManager.get("${company}_${"lines".md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        val body = network.fetchLines().also { result = it }
        val key = "${company}_${"lines".md5()}"
        CacheManager.add(key, body)
        return body
    }

    suspend fun fetchSchedules(lineValue: String): String {
        cache = CacheType.MISS
        result = ""
        CacheManager.get("${company}_${(lineValue + "schedules").md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        result = network.fetchSchedules(lineValue)
        val key = "${company}_${(lineValue + "schedules").md5()}"
        CacheManager.add(key, result)
        return result
    }

    /**
     * Prevision results skip CacheManager entirely, so each call reaches the network and cache
     * stays MISS.
     */
    suspend fun fetchPrevisions(stopID: String): String {
        cache = CacheType.MISS
        result = ""
        return network.fetchPrevisions(stopID).also { result = it }
    }

    suspend fun fetchTracks(routeID: String): String {
        cache = CacheType.MISS
        result = ""
        CacheManager.get("${company}_${(routeID + "tracks").md5()}")?.apply {
            cache = CacheType.HIT
            return value
        }
        val body = network.fetchTracks(routeID).also { result = it }
        val key = "${company}_${(routeID + "tracks").md5()}"
        CacheManager.add(key, body)
        return body
    }

    suspend fun fetchPositions(routeID: String): String {
        cache = CacheType.MISS
        result = ""
        return network.fetchPositions(routeID).also { result = it }
    }

    companion object {
        @Volatile
        private var instance: TeuRepository? = null

        /**
         * Double-checked locking: the volatile read avoids taking the lock once an instance
         * exists, and the second check inside synchronized stops two threads from each creating
         * one; later calls get the first instance and ignore their company and network arguments.
         */
        fun getInstance(company: String, network: TeuNetwork): TeuRepository {
            return instance ?: synchronized(this) {
                instance ?: TeuRepository(company, network).also { instance = it }
            }
        }
    }
}
