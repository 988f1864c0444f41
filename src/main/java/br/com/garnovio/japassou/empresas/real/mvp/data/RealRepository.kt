/*
 * Wraps RealNetwork with a cache keyed per company and per resource, returning cached JSON when an
 * entry exists and otherwise fetching the JSON and storing it. Each fetch first resets the public
 * cache and result fields. A cached return sets cache to HIT. A network fetch leaves cache as MISS
 * and fills result with the payload. Callers read these fields after the call to learn where the
 * data came from.
 */
package br.com.garnovio.japassou.empresas.real.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class RealRepository(private val company: String, private val network: RealNetwork) {

    var cache: CacheType = CacheType.MISS
    var result: String = ""

    companion object {

        @Volatile private var instance: RealRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating an instance.
         */
        fun getInstance(company: String, network: RealNetwork) =
            instance
                ?: synchronized(this) {
                    instance
                        ?: RealRepository(
                            company,
                            network
                        ).also { instance = it }
                }
    }

    suspend fun fetchLines(): String {

        cache = CacheType.MISS
        result = ""

        val key = "${company}_${"lines".md5()}"
        val value = CacheManager.get(key)

        if (value != null) {

            cache = CacheType.HIT

            return value.value

        }

        result = network.fetchLines()

        CacheManager.add(key, result)

        return result
    }

    suspend fun fetchDays(): String {

        cache = CacheType.MISS
        result = ""

        val key = "${company}_${"days".md5()}"
        val value = CacheManager.get(key)

        if (value != null) {

            cache = CacheType.HIT

            return value.value

        }

        result = network.fetchDays()

        CacheManager.add(key, result)

        return result
    }

    suspend fun fetchSchedules(lineID: String, dayID: String): String {

        cache = CacheType.MISS
        result = ""

        val key = "${company}_${"${lineID}_${dayID}_schedules".md5()}"
        val value = CacheManager.get(key)

        if (value != null) {

            cache = CacheType.HIT

            return value.value

        }

        result = network.fetchSchedules(lineID, dayID)

        CacheManager.add(key, result)

        return result
    }

    suspend fun fetchRoutes(lineID: String, dayID: String): String {

        cache = CacheType.MISS
        result = ""

        val key = "${company}_${"${lineID}_${dayID}_routes".md5()}"
        val value = CacheManager.get(key)

        if (value != null) {

            cache = CacheType.HIT

            return value.value

        }

        result = network.fetchRoutes(lineID, dayID)

        CacheManager.add(key, result)

        return result
    }


}
