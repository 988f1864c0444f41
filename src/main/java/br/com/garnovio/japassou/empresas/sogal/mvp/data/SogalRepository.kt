/*
 * Fetches Sogal data as raw strings. Each fetch first looks in CacheManager under a key built from
 * the company and an md5 of the request name. On a miss it calls SogalNetwork and stores the
 * response. The cache field records whether the latest call was served from the cache, so callers
 * read it after each fetch.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class SogalRepository(
    private val company: String,
    private val network: SogalNetwork
) {

    /**
     * Reset to MISS at the start of every fetch and set to HIT only when a stored value is
     * returned, so it reflects just the most recent call.
     */
    var cache: CacheType = CacheType.MISS

    var result = ""

    suspend fun fetchTypes(): String {

        cache = CacheType.MISS
        result = ""

        // Only the suffix is hashed: the key is the plain company name, an underscore, then md5 of
        // "types".
        val cacheID = company + "_" + "types".md5()

        var models = CacheManager.get(cacheID)

        if(models != null){
            cache = CacheType.HIT
            return models.value
        }

        // Storing the response before returning makes the next fetch with the same key a hit.
        val response = network.fetchTypes()
        CacheManager.add(cacheID, response)

        return response
    }

    suspend fun fetchLines(): String {

        cache = CacheType.MISS
        result = ""

        val cacheID = company + "_" + "lines".md5()

        var models = CacheManager.get(cacheID)

        if(models != null){
            cache = CacheType.HIT
            return models.value
        }

        val response = network.fetchLines()
        CacheManager.add(cacheID, response)

        return response
    }

    suspend fun fetchSchedules(lineID: String): String {

        cache = CacheType.MISS

        // The line ID is joined before hashing, so each line gets its own entry, e.g. line "12"
        // hashes "12schedules".
        val cacheID = company + "_" + (lineID + "schedules").md5()

        var models = CacheManager.get(cacheID)

        if(models != null){
            cache = CacheType.HIT
            return models.value
        }

        val response = network.fetchSchedules(lineID)
        CacheManager.add(cacheID, response)

        return response
    }

    suspend fun fetchTracks(lineID: String): String {

        cache = CacheType.MISS

        val cacheID = company + "_" + (lineID + "tracks").md5()

        var models = CacheManager.get(cacheID)

        if(models != null){
            cache = CacheType.HIT
            return models.value
        }

        val response = network.fetchTracks(lineID)
        CacheManager.add(cacheID, response)

        return response
    }

    suspend fun fetchRoutes(lineID: String): String {

        cache = CacheType.MISS

        val cacheID = company + "_" + (lineID + "routes").md5()

        var models = CacheManager.get(cacheID)

        if(models != null){
            cache = CacheType.HIT
            return models.value
        }

        val response = network.fetchRoutes(lineID)
        CacheManager.add(cacheID, response)

        return response
    }

    companion object {

        @Volatile private var instance: SogalRepository? = null

        /**
         * The volatile read skips the lock once an instance exists, and the check repeats inside
         * the lock so only one instance is created. Later calls return that first instance and
         * ignore their company and network arguments.
         */
        fun getInstance(company: String, network: SogalNetwork) =
            instance ?: synchronized(this) {
                instance ?: SogalRepository(company, network).also { instance = it }
            }
    }
}
