/*
 * Wraps SogilNetwork with a per-company cache in CacheManager: each fetch builds a key from the
 * company and an md5 of its arguments plus a suffix naming the request, then returns the stored
 * value if one exists, or calls the network and stores its answer. Every fetch except
 * fetchPositions resets the shared cache field to MISS first and sets it to HIT on a stored
 * answer, so callers read it right after the call returns and before starting another fetch. A
 * single instance is shared through getInstance.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.data.network.requests.CarRequest
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.h
import br.com.garnovio.japassou.extensions.md5
import khronos.Dates
import khronos.with

/**
 * Repositório das informações da sogil.
 * Todas as chamadas via api da sogil (inclusive) devem ser feitas aqui. Com isso
 * podemos realizar o cache das respostas evitando chamadas repetitivas com informações iguais.
 * @property company String
 * @property network SogilNetwork
 * @property cache CacheType
 * @property result String
 * @constructor
 */
class SogilRepository(private val company: String, private val network: SogilNetwork) {

    /**
     * Outcome of the latest cached fetch; fetchPositions never writes it, so after that call it
     * still holds the previous fetch's outcome.
     */
    var cache = CacheType.MISS
    /**
     * The first six fetches clear this, and nothing here assigns it any other value.
     */
    var result = ""

    suspend fun fetchTypes() : String{
        cache = CacheType.MISS
        result = ""
        // The prefix keeps companies apart, while hashing turns the request into a fixed-length
        // key, e.g. "acme_" followed by md5("types").
        val fullKey = company + "_" + md5("types")
        // The return inside let leaves the whole function, so the run branch runs only when the
        // lookup gives null; a failing network call throws before add, leaving nothing stored and
        // cache still MISS.
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            // apply stores the network string under the key and still returns that same string to
            // the caller.
            return network.fetchTypes().apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchSources(typeID: String = "") : String{
        cache = CacheType.MISS
        result = ""
        // Without a separator, typeID "" hashes plain "sources" and typeID "7" hashes "7sources".
        val fullKey = company + "_" + md5("${typeID}sources")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchSources(typeID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchDestinations(typeID: String, sourceID: String = "") : String{
        cache = CacheType.MISS
        result = ""
        // Empty IDs stay in the key as empty slots, e.g. typeID "3" with no sourceID hashes
        // "3__destinations".
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_destinations")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchDestinations(typeID, sourceID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchDays(typeID: String, sourceID: String = "", destinationID: String = "") : String{
        cache = CacheType.MISS
        result = ""
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_${destinationID}_days")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchDays(typeID, sourceID, destinationID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchServices(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "") : String{
        cache = CacheType.MISS
        result = ""
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_${destinationID}_${dayID}_services")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchServices(typeID, sourceID, destinationID, dayID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchLines(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = ""): String{
        cache = CacheType.MISS
        result = ""
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_${destinationID}_${dayID}_${serviceID}_lines")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchLines(typeID, sourceID, destinationID, dayID, serviceID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    /**
     * Same arguments as fetchRoutes; only the "_schedules" versus "_routes" suffix keeps their
     * entries apart.
     */
    suspend fun fetchSchedules(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = "", lineID: String = ""): String{
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_${destinationID}_${dayID}_${serviceID}_${lineID}_schedules")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchSchedules(typeID, sourceID, destinationID, dayID, serviceID, lineID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchRoutes(typeID: String, sourceID: String = "", destinationID: String = "", dayID: String = "", serviceID: String = "", lineID: String = ""): String{
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("${typeID}_${sourceID}_${destinationID}_${dayID}_${serviceID}_${lineID}_routes")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchRoutes(typeID, sourceID, destinationID, dayID, serviceID, lineID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    /**
     * The key holds only variantID and the suffix, with no type or line IDs.
     */
    suspend fun fetchTracks(variantID: String) : String{
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("${variantID}tracks")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchTracks(variantID).apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    /**
     * Takes no arguments, so each company has exactly one tickets entry.
     */
    suspend fun fetchTickets(): String{
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("tickets")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchTickets().apply {
                CacheManager.add(fullKey, this)
            }
        }
    }

    suspend fun fetchCars(): String {
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("cars")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchCars().apply {
                // Called at 10:00, the expiry starts from 23:59:59 of that day, goes through
                // addDays(7), and .time passes it on as epoch milliseconds.
                CacheManager.add(fullKey, this, expiresAt = Dates.today.with(hour = 23, minute = 59, second = 59).addDays(7).time)
            }
        }
    }

    suspend fun fetchStaticlines(): String {
        cache = CacheType.MISS
        val fullKey = company + "_" + md5("staticlines")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchStaticlines().apply {
                CacheManager.add(fullKey, this, expiresAt = Dates.today.with(hour = 23, minute = 59, second = 59).addDays(7).time)
            }
        }
    }

    suspend fun fetchTrips(body: CarRequest): String {
        cache = CacheType.MISS
        // The key is built from the string form of body, so two requests share an entry only when
        // their toString output matches.
        val fullKey = company + "_" + md5("${body}trips")
        CacheManager[fullKey]?.let { base ->
            cache = CacheType.HIT
            return base.value
        } ?: kotlin.run {
            return network.fetchTrips(body).apply {
                // Expires 1.h() after Dates.today's time instead of at the end of a day.
                CacheManager.add(fullKey, this, expiresAt = Dates.today.time.plus(1.h()))
            }
        }
    }

    /**
     * Always goes to the network and never reads or writes CacheManager or the cache field.
     */
    suspend fun fetchPositions(carID: String): String {
        return network.fetchPositions(carID)
    }

    companion object {
        /**
         * Volatile makes an instance set in one thread visible to threads that test it outside the
         * lock.
         */
        @Volatile private var instance: SogilRepository? = null

        /**
         * The instance is checked again inside synchronized so two racing threads create only one
         * repository; company and network come from the first call alone, and later calls get that
         * instance whatever arguments they pass.
         */
        fun getInstance(company: String, network: SogilNetwork) =
            instance ?: synchronized(this) {
                instance ?: SogilRepository(company, network).also { instance = it }
            }
    }
}
