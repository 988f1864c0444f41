/*
 * Serves each resource from CacheManager under a key built from the company and the md5() of a
 * resource name, and calls the network only on a miss, storing whatever string comes back. The
 * field cache records whether the most recent fetch hit, so read it right after the call it
 * describes. getInstance hands out one process-wide instance.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class MetroplanRepository(
    private val company: String,
    private val network: MetroplanNetwork
) {
    var cache: CacheType = CacheType.MISS
    var result: String = ""

    suspend fun fetchServices(): String {
        var bkp = ""
        cache = CacheType.MISS
        result = ""
        // For company "abc" the key is "abc_" followed by the md5() of "services"; schedules and
        // routes hash the line ID with a suffix, so each line gets its own entry.
        val key = "${company}_${"services".md5()}"
        CacheManager.get(key)?.let {
            cache = CacheType.HIT
            bkp = it.value
        } ?: run {
            bkp = network.fetchServices(company)
            // An empty string from the network is stored as well, so later calls return it as a
            // hit instead of fetching again.
            CacheManager.add(key, bkp)
        }
        return bkp
    }

    suspend fun fetchLines(): String {
        var bkp = ""
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"lines".md5()}"
        CacheManager.get(key)?.let {
            cache = CacheType.HIT
            bkp = it.value
        } ?: run {
            bkp = network.fetchLines(company)
            CacheManager.add(key, bkp)
        }
        return bkp
    }

    suspend fun fetchSchedules(lineID: String): String {
        var bkp = ""
        cache = CacheType.MISS
        val key = "${company}_${("${lineID}_schedules").md5()}"
        CacheManager.get(key)?.let {
            cache = CacheType.HIT
            bkp = it.value
        } ?: run {
            bkp = network.fetchSchedules(company, lineID)
            CacheManager.add(key, bkp)
        }
        return bkp
    }

    suspend fun fetchRoutes(lineID: String): String {
        var bkp = ""
        cache = CacheType.MISS
        val key = "${company}_${("${lineID}_routes").md5()}"
        CacheManager.get(key)?.let {
            cache = CacheType.HIT
            bkp = it.value
        } ?: run {
            bkp = network.fetchRoutes(company, lineID)
            CacheManager.add(key, bkp)
        }
        return bkp
    }

    companion object {
        @Volatile
        private var instance: MetroplanRepository? = null

        fun getInstance(
            company: String,
            network: MetroplanNetwork
        ): MetroplanRepository {
            // The first check skips locking once the instance exists, and the second, under the
            // lock, stops two threads from both creating one. Later calls ignore their arguments
            // and return the first instance, whatever company it was built with.
            return instance ?: synchronized(this) {
                instance ?: MetroplanRepository(company, network).also { instance = it }
            }
        }
    }
}
