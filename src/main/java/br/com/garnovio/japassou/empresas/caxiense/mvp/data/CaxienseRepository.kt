/*
 * Returns the company's sources, destinations and schedules as raw strings. Each call first looks
 * the data up in CacheManager and, on a miss, fetches it through the network and stores the
 * response under the same key. The cache field records whether the last call hit or missed.
 */
package br.com.garnovio.japassou.empresas.caxiense.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class CaxienseRepository (
    private val company: String,
    private val network: CaxienseNetwork
) {

    /**
     * Each fetch resets this to MISS before the lookup, so read it only after that call returns;
     * it reports the most recent fetch only.
     */
    var cache = CacheType.MISS
    var result = ""

    suspend fun fetchSources(): String {
        cache = CacheType.MISS
        result = ""
        // The key is the company prefix plus an md5 of a fixed label, so each company keeps its
        // own sources entry.
        val servicesHash = "${company}_${"sources".md5()}"
        var cachedValue = CacheManager.get(servicesHash)
        if (cachedValue != null) { // we have content
            cache = CacheType.HIT
            return cachedValue.value
        } else {
            val response = network.fetchSources()
            CacheManager.add(servicesHash, response)
            return response
        }
    }

    suspend fun fetchDestinations (sourceID: String): String {
        cache = CacheType.MISS
        result = ""
        // The source ID is part of the hashed text, so each origin gets its own cached destination
        // list.
        val destinationsHash = "${company}_${(sourceID + "_destinations").md5()}"
        var cachedValue = CacheManager.get(destinationsHash)
        if (cachedValue != null) {
            cache = CacheType.HIT
            return cachedValue.value
        } else {
            val response = network.fetchDestinations(sourceID)
            CacheManager.add(destinationsHash, response)
            return response
        }
    }

    suspend fun fetchSchedules(sourceID: String, destinationID: String): String {
        cache = CacheType.MISS
        val timetableHash = "${company}_${(sourceID + "_" + destinationID + "_schedules").md5()}"
        val cachedValue = CacheManager.get(timetableHash)
        if (cachedValue != null) {
            cache = CacheType.HIT
            return cachedValue.value
        } else {
            val response = network.fetchSchedules(sourceID, destinationID)
            CacheManager.add(timetableHash, response)
            return response
        }
    }

    companion object {
        @Volatile private var instance: CaxienseRepository? = null

        /**
         * Double-checked locking: once an instance exists, later calls return it and ignore their
         * company and network arguments.
         */
        fun getInstance(company: String, network: CaxienseNetwork) =
            instance ?: synchronized(this) {
                instance ?: CaxienseRepository(company, network).also { instance = it }
            }
    }
}
