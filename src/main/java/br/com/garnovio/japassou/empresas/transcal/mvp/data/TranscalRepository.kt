/*
 * Serves each Transcal data request as a raw string, looking it up in CacheManager first and
 * otherwise asking TranscalNetwork and storing the answer. Every fetch method follows the same
 * path: it resets cache to MISS, builds a key from the company name plus an md5 of a resource tag
 * and any arguments, then either returns the stored value and marks HIT or fetches from the
 * network and adds the answer under that key. The cache field is shared by all methods and
 * describes only the last call. getInstance keeps a single instance.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

@Suppress("unused")
class TranscalRepository(
    private val company: String,
    private val network: TranscalNetwork
) {

    /**
     * Reads HIT only when the latest fetch found a stored value. Each fetch resets it to MISS
     * first, so overlapping calls on the shared instance can overwrite each other's outcome.
     */
    var cache = CacheType.MISS
    var result: String = ""

    suspend fun fetchTypes(): String {
        cache = CacheType.MISS
        result = ""
        // The company prefix keeps identical resource tags from different companies apart in the
        // shared cache.
        val key = "${company}_${"types".md5()}"
        val fromDb = CacheManager.get(key)
        // A missing entry and a null value both fall through to the network. The network string is
        // stored only when that call returns, so a thrown error leaves no entry behind.
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchTypes()
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchDays(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"days".md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchDays()
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchCities(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"cities".md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchCities()
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchServices(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"services".md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchServices()
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchAddresses(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"addresses".md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchAddresses()
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchLines(dayID: String = "", cityID: String = "", addressID: String = "", serviceID: String = ""): String {
        cache = CacheType.MISS
        result = ""
        // Empty defaults still take part in the key. For example, dayID "3" with addressID "7"
        // hashes "3||7||lines", while dayID "3" with cityID "7" hashes "3|7|||lines".
        val key = "${company}_${("$dayID|$cityID|$addressID|$serviceID|" + "lines").md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchLines(dayID, cityID, addressID, serviceID)
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchSchedules(dayID: String, lineID: String): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${("$dayID|$lineID|" + "schedules").md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchSchedules(dayID, lineID)
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchRoutes(dayID: String, lineID: String): String {
        cache = CacheType.MISS
        result = ""
        // The "routes" suffix keeps this key distinct from fetchSchedules for the same day and
        // line.
        val key = "${company}_${("$dayID|$lineID|" + "routes").md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchRoutes(dayID, lineID)
            .also { CacheManager.add(key, it) }
    }

    suspend fun fetchTickets(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"tickets".md5()}"
        val fromDb = CacheManager.get(key)
        return fromDb?.value?.also {
            cache = CacheType.HIT
        } ?: network.fetchTickets()
            .also { CacheManager.add(key, it) }
    }

    companion object {
        @Volatile
        private var instance: TranscalRepository? = null

        fun getInstance(company: String, network: TranscalNetwork): TranscalRepository {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = TranscalRepository(company, network)
                    }
                }
            }
            return instance!!
        }
    }
}
