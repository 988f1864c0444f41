/*
 * Serves Vicasa data as raw strings and checks CacheManager before it calls VicasaNetwork. Each
 * fetch resets cache and result, then builds a key from company and the md5 of a per-query suffix.
 * On a hit it returns the stored value. Otherwise it calls the network and stores the response
 * until the end of the day. The cache and result fields are shared, so they describe only the
 * latest call.
 */
package br.com.garnovio.japassou.empresas.vicasa.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5
import khronos.Dates
import khronos.with

class VicasaRepository(private val company: String, private val network: VicasaNetwork) {

    /**
     * Every fetch resets it to MISS and sets it to HIT only when CacheManager answers, so read it
     * right after a call.
     */
    var cache = CacheType.MISS
    /**
     * Only fetchSources, fetchDestinations and fetchServices store the network response here.
     */
    var result = ""

    suspend fun fetchSources(): String {
        this.cache = CacheType.MISS
        this.result = ""

        // The company prefix keeps each company's entries apart even when the hashed suffix is the
        // same.
        val key = "${company}_${"sources".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        result = network.fetchSources()
        // Expiry is today at 23:59:59, so a result is reused only until the day ends.
        CacheManager.add(key, result, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return result
    }

    suspend fun fetchDestinations(): String {
        this.cache = CacheType.MISS
        this.result = ""

        val key = "${company}_${"destinations".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        result = network.fetchDestinations()
        CacheManager.add(key, result, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return result
    }

    suspend fun fetchServices(): String {
        this.cache = CacheType.MISS
        this.result = ""

        val key = "${company}_${"services".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        result = network.fetchServices()
        CacheManager.add(key, result, Dates.today.with(hour = 23, minute = 59, second = 59).time)
        return result
    }

    suspend fun fetchLines(sourceID: String, destinationID: String, serviceID: String): String {
        this.cache = CacheType.MISS
        this.result = ""

        // Each ID triple gets its own entry: IDs 1, 2 and 3 hash the text 1_2_3lines.
        val key = "${company}_${"${sourceID}_${destinationID}_${serviceID}lines".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        val response = network.fetchLines(sourceID, destinationID, serviceID)
        CacheManager.add(key, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchSchedules(lineID: String): String {
        this.cache = CacheType.MISS
        this.result = ""

        val key = "${company}_${"${lineID}schedules".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        val response = network.fetchSchedules(lineID)
        CacheManager.add(key, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchTickets(): String {
        this.cache = CacheType.MISS
        this.result = ""

        val key = "${company}_${"tickets".md5()}"

        CacheManager.get(key)?.let {
            this.cache = CacheType.HIT
            return it.value
        }

        val response = network.fetchTickets()
        CacheManager.add(key, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    companion object {
        @Volatile
        private var INSTANCE: VicasaRepository? = null

        /**
         * Only the first call's company and network are used; later calls return that same
         * instance whatever they pass.
         */
        fun getInstance(company: String, network: VicasaNetwork) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: VicasaRepository(company, network)
                    .also { INSTANCE = it }
            }
    }
}
