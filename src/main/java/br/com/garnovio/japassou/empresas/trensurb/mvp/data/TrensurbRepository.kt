/*
 * Wraps the Trensurb network in a process-wide singleton that caches stations and paths for each
 * company for about thirty days, while infos always come from the network. Each cached fetch first
 * resets cache to MISS. It then looks up a key built from the company and an md5 of the resource
 * name. When an entry is found it sets HIT and returns the stored value; otherwise it fetches,
 * stores the string and returns it.
 */
package br.com.garnovio.japassou.empresas.trensurb.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.md5

import khronos.Dates
import khronos.with

class TrensurbRepository constructor(private val company: String, private val network: TrensurbNetwork) {

    var cache = CacheType.MISS
    var result = ""

    companion object {
        @Volatile
        private var instance: TrensurbRepository? = null

        /**
         * Double-checked locking: once an instance exists, later calls return it and ignore their
         * company and network arguments.
         */
        fun getInstance(company: String, network: TrensurbNetwork) =
            instance ?: synchronized(this) {
                instance ?: TrensurbRepository(company, network).also { instance = it }
            }
    }

    suspend fun fetchInfos(): String {
        return network.fetchInfos()
    }

    suspend fun fetchStations(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"stations".md5()}"
        val response = CacheManager.get(key)
        if (response != null) {
            cache = CacheType.HIT
        } else {
            val responseBase = network.fetchStations()
            // The entry expires thirty days from today at 23:59:59.
            val exDate = Dates.today.addDays(30).with(hour = 23, minute = 59, second = 59).time
            CacheManager.add(key, responseBase, exDate)
            return responseBase
        }
        return response.value
    }

    suspend fun fetchPaths(): String {
        cache = CacheType.MISS
        result = ""
        val key = "${company}_${"paths".md5()}"
        val response = CacheManager.get(key)
        if (response != null) {
            cache = CacheType.HIT
        } else {
            val responseBase = network.fetchPaths()
            val exDate = Dates.today.addDays(30).with(hour = 23, minute = 59, second = 59).time
            CacheManager.add(key, responseBase, exDate)
            return responseBase
        }
        return response.value
    }

}
