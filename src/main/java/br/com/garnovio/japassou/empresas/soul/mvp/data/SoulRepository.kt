package br.com.garnovio.japassou.empresas.soul.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

/**
 * An repository object for calling the API methods.
 *
 * ---
 * @param company the company identifier.
 * @param network the network instance.
 */
class SoulRepository (private val company: String, private val network: SoulNetwork) {
    /**
     * Set to HIT when the latest fetch was answered from CacheManager; it only describes the most
     * recent call, because every fetch resets it first.
     */
    var cache = CacheType.MISS
    var result = ""

    /**
     * Fetches the used directions for the given company.
     *
     * ---
     * @return the data, in JSON format.
     */
    suspend fun fetchDirections(): String {
        // Reset before the lookup so a network fetch never reports the previous call's HIT.
        cache = CacheType.MISS
        result = ""

        // Distinct identifier, for local cache.
        val id = "${company}_${"directions".md5()}"

        // We first check if we can return an cached value.
        val cached = CacheManager.get(id)
        // A hit skips the network entirely. On a miss, only a fetch that returns is stored, so an
        // exception from the network leaves no entry and propagates to the caller.
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }

        // We fetch the result.
        val fetched = network.fetchDirections() ?: ""

        // We add my result to the cache.
        CacheManager.add(id, fetched)

        // We return the result.
        return fetched
    }

    /**
     * Fetches the used days for the given company.
     *
     * ---
     * @return the data, in JSON format.
     */
    suspend fun fetchDays(): String {
        cache = CacheType.MISS
        result = ""

        // Distinct identifier, for local cache.
        val id = "${company}_${"days".md5()}"

        // We first check if we can return an cached value.
        val cached = CacheManager.get(id)
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }

        // We fetch the result.
        val fetched = network.fetchDays() ?: ""

        // We add my result to the cache.
        CacheManager.add(id, fetched)

        // We return the result.
        return fetched
    }

    /**
     * Fetches the used lines for the given company.
     *
     * - [directionsID] the direction identifier.
     *
     * ---
     * @return the data, in JSON format.
     */
    suspend fun fetchLines(directionsID: String): String {
        cache = CacheType.MISS
        result = ""

        // Distinct identifier, for local cache.
        val id = "${company}_${"${directionsID}lines".md5()}"

        // We first check if we can return an cached value.
        val cached = CacheManager.get(id)
        // Entries are kept per company and per direction: for directionsID "5" the key is the
        // company, an underscore, and the md5 of "5lines".
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }

        // We fetch the result.
        val fetched = network.fetchLines(directionsID) ?: ""

        // We add my result to the cache.
        CacheManager.add(id, fetched)

        // We return the result.
        return fetched
    }

    /**
     * Fetches the used schedules for the given company.
     *
     * - [directionID] the direction identifier.
     *
     * - [lineID] the line identifier.
     *
     * - [dayID] the day identifier.
     *
     * ---
     * @return the data, in JSON format.
     */
    suspend fun fetchSchedules(directionID: String, lineID: String, dayID: String): String {
        cache = CacheType.MISS
        result = ""

        // Distinct identifier, for local cache.
        val id = "${company}_${"$directionID|$lineID|${dayID}schedules".md5()}"

        // We first check if we can return an cached value.
        val cached = CacheManager.get(id)
        // The three IDs and the "schedules" suffix are hashed together, so each direction, line
        // and day combination has its own entry.
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }

        // We fetch the result.
        val fetched = network.fetchSchedules(directionID, lineID, dayID) ?: ""

        // We add my result to the cache.
        CacheManager.add(id, fetched)

        // We return the result.
        return fetched
    }

    /**
     * Fetches the routes for the given company.
     *
     * - [directionID] the direction identifier.
     *
     * - [lineID] the line identifier.
     *
     * - [dayID] the day identifier.
     *
     * ---
     * @return the data, in JSON format.
     */
    suspend fun fetchRoutes(directionID: String, lineID: String, dayID: String): String {
        cache = CacheType.MISS
        result = ""

        // Distinct identifier, for local cache.
        val id = "${company}_${"$directionID|$lineID|${dayID}routes".md5()}"

        // We first check if we can return an cached value.
        val cached = CacheManager.get(id)
        if (cached != null) {
            cache = CacheType.HIT
            return cached.value
        }

        // We fetch the result.
        val fetched = network.fetchRoutes(directionID, lineID, dayID) ?: ""

        // We add my result to the cache.
        CacheManager.add(id, fetched)

        // We return the result.
        return fetched
    }

    companion object {
        /**
         * Volatile lets the unlocked read see an instance published inside the synchronized block,
         * so a second instance is never built.
         */
        @Volatile
        private var INSTANCE: SoulRepository? = null

        /**
         * Only the first call builds the instance; later company and network arguments are
         * ignored, so every caller shares the first company's repository.
         */
        fun getInstance(company: String, network: SoulNetwork) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SoulRepository(company, network).also { INSTANCE = it }
            }
    }
}
