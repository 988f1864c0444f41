/*
 * Serves Veppo data as raw strings, with a cache in front of the network. Each fetch resets the
 * cache and result fields and builds a key from the company plus an md5 of the request name. On a
 * hit it returns the stored value. Otherwise it calls VeppoNetwork and stores the response with an
 * expiry at 23:59:59 of a fixed day. Callers share one instance obtained through getInstance.
 */
package br.com.garnovio.japassou.empresas.veppo.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.md5

import khronos.Dates
import khronos.with

class VeppoRepository(
    private val company: String,
    private val network: VeppoNetwork
) {
    /**
     * Set to MISS at the start of every fetch and to HIT only when the stored value is returned,
     * so it describes just the latest call.
     */
    var cache: CacheType = CacheType.MISS
    /**
     * Cleared on every fetch; only fetchTypes writes the network response into it.
     */
    var result: String = ""

    suspend fun fetchTypes(): String {
        cache = CacheType.MISS
        result = ""

        // The company prefix keeps entries of different companies apart, e.g. company "x" gives
        // "x_" followed by the md5 of "types".
        val id = "${company}_${"types".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        result = network.fetchTypes()
        // Types expire at 23:59:59 of the day 30 days after today; .time passes that moment as
        // epoch milliseconds.
        CacheManager.add(id, result, Dates.today.addDays(30).with(hour = 23, minute = 59, second = 59).time)

        return result
    }

    suspend fun fetchInters(): String {
        cache = CacheType.MISS
        result = ""

        val id = "${company}_${"inters".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        val response = network.fetchInters()
        // Inters are kept for 7 days, ending at 23:59:59.
        CacheManager.add(id, response, Dates.today.addDays(7).with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchDirections(): String {
        cache = CacheType.MISS
        result = ""

        val id = "${company}_${"directions".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        val response = network.fetchDirections()
        // Directions share the 30-day span used for types.
        CacheManager.add(id, response, Dates.today.addDays(30).with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchLocations(): String {
        cache = CacheType.MISS
        result = ""

        val id = "${company}_${"locations".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        val response = network.fetchLocations()
        // Locations, like inters and cities, use the 7-day span.
        CacheManager.add(id, response, Dates.today.addDays(7).with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchCities(): String {
        cache = CacheType.MISS
        result = ""

        val id = "${company}_${"cities".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        val response = network.fetchCities()
        CacheManager.add(id, response, Dates.today.addDays(7).with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    suspend fun fetchSchedules(cityID: String, dateID: String, directionID: String = "GO"): String {
        cache = CacheType.MISS
        result = ""

        // The three arguments are joined with no separator before hashing, e.g. city 12, date 34
        // and the default GO give the md5 of "1234GOschedules".
        val id = "${company}_${"$cityID$dateID${directionID}schedules".md5()}"

        //Verificando cache
        CacheManager.get(id)?.let {
            cache = CacheType.HIT
            return it.value
        }

        //Buscando com a rede e salvando em cache
        val response = network.fetchSchedules(cityID, dateID, directionID)
        // With no addDays, schedules expire at 23:59:59 of the current day, so they are fetched
        // from the network again on the next day.
        CacheManager.add(id, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

        return response
    }

    companion object {
        @Volatile
        private var instance: VeppoRepository? = null

        /**
         * The volatile field lets the unlocked read see an instance already published, and the
         * second check inside synchronized stops two threads from each creating one. Once set,
         * later calls return the first instance and ignore their company and network arguments.
         */
        fun getInstance(company: String, network: VeppoNetwork) =
            instance ?: synchronized(this) {
                instance ?: VeppoRepository(company, network).also { instance = it }
            }
    }

}
