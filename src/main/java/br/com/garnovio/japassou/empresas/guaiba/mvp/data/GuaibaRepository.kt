/*
 * Wraps GuaibaNetwork with a read-through cache in CacheManager. Every fetch method builds a key
 * from the company and an MD5 hash of its arguments plus an endpoint suffix. On a hit it returns
 * the stored value; otherwise it calls the network, stores the response under that key and returns
 * it. The cache field records whether the latest call was a hit, and getInstance hands out one
 * shared instance.
 */
package br.com.garnovio.japassou.empresas.guaiba.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class GuaibaRepository(private val company: String, private val network: GuaibaNetwork) {

    /**
     * Each fetch sets this to MISS on entry and to HIT only when the key was found, so read it
     * right after the call it describes; any later call on the shared instance overwrites it.
     */
    var cache: CacheType = CacheType.MISS
    var result = ""

    suspend fun fetchTypes(): String {
        cache = CacheType.MISS
        result = ""

        var md5 = "types".md5()
        // With company X and hash H the key is X_H, so companies never share an entry for the same
        // request.
        var fullKey = "$company"+"_"+"$md5"

        var typesResponse = CacheManager.get(fullKey)

        if (typesResponse != null) {
            cache = CacheType.HIT
            return typesResponse.value
        }

        var response = network.fetchTypes()
        CacheManager.add(fullKey, response)

        return response
    }

    suspend fun fetchSources(typeID: String): String {
        cache = CacheType.MISS
        result = ""

        var md5 = (typeID+"sources").md5()
        var fullKey = "$company"+"_"+"$md5"

        var sources = CacheManager.get(fullKey)

        if (sources != null) {
            cache = CacheType.HIT
            return sources.value
        }

        var response = network.fetchSources(typeID)
        CacheManager.add(fullKey, response)

        return response
    }

    suspend fun fetchDestinations(typeID: String, sourceID: String): String {
        cache = CacheType.MISS
        result = ""

        // The pipes keep argument boundaries in the hashed text: typeID 1 with sourceID 23 gives
        // 1|23|destinations, unlike 12 with 3.
        var md5 = (typeID+"|"+sourceID+"|"+"destinations").md5()
        var fullKey = "$company"+"_"+"$md5"

        var destinations = CacheManager.get(fullKey)

        if (destinations != null) {
            cache = CacheType.HIT
            return destinations.value
        }

        var response = network.fetchDestinations(typeID, sourceID)
        CacheManager.add(fullKey, response)

        return response
    }

    suspend fun fetchServices(typeID: String, sourceID: String, destinationID: String): String {
        cache = CacheType.MISS
        result = ""

        var md5 = (typeID+"|"+sourceID+"|"+destinationID+"|"+"services").md5()
        var fullKey = "$company"+"_"+"$md5"

        var services = CacheManager.get(fullKey)

        if (services != null) {
            cache = CacheType.HIT
            return services.value
        }

        var response = network.fetchServices(typeID, sourceID, destinationID)
        CacheManager.add(fullKey, response)

        return response
    }

    suspend fun fetchLines(typeID: String, sourceID: String, destinationID: String): String {
        cache = CacheType.MISS
        result = ""

        // The suffix keeps this key apart from fetchServices, which hashes the same three IDs.
        var md5 = (typeID+"|"+sourceID+"|"+destinationID+"|"+"lines").md5()
        var fullKey = "$company"+"_"+"$md5"

        var lines = CacheManager.get(fullKey)

        if (lines != null) {
            cache = CacheType.HIT
            return lines.value
        }

        var response = network.fetchLines(typeID, sourceID, destinationID)
        CacheManager.add(fullKey, response)

        return response
    }

    suspend fun fetchSchedules(guid : String) : String {
        cache = CacheType.MISS

        var md5 = (guid+"schedules").md5()
        var fullKey = "$company"+"_"+"$md5"

        var services = CacheManager.get(fullKey)

        if (services != null) {
            cache = CacheType.HIT
            return services.value
        }

        var response = network.fetchSchedules(guid)
        CacheManager.add(fullKey, response)

        return response
    }

    companion object {
        @Volatile private var instance: GuaibaRepository? = null

        fun getInstance(
            company: String,
            network: GuaibaNetwork
        ) = instance ?: synchronized(this) {
            // Checked again inside the lock so threads racing past the first null check create
            // only one instance; the first call's company and network are kept and later arguments
            // are ignored.
            instance ?: GuaibaRepository(company, network).also { instance = it }
        }
    }
}
