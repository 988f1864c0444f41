package br.com.garnovio.japassou.empresas.viamao.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

import khronos.Dates
import khronos.with

class ViamaoRepository(private val company: String,
                       private val network: ViamaoNetwork) {

  companion object {
    @Volatile
    private var instance: ViamaoRepository? = null

    /**
     * Double-checked locking. The first call's company and network are kept, and later calls
     * return that same instance and ignore their arguments.
     */
    fun getInstance(company: String, network: ViamaoNetwork): ViamaoRepository {
      return instance ?: synchronized(this) {
        instance ?: ViamaoRepository(company, network).also { instance = it }
      }
    }
  }

  /**
   * Reset to MISS at the start of every fetch and set to HIT only when the value came from
   * CacheManager, so it describes the latest call.
   */
  var cache: CacheType = CacheType.MISS
  var result: String = ""

  /**
   * ViamaoRepository: method used to get it's (company) services
   *
   * @return The response from services as a String
   */
  suspend fun fetchServices(): String {
    cache = CacheType.MISS
    result = ""

    // The key is the company prefix plus an MD5 of the resource name, so each company gets its own
    // cache entry.
    val keyCache = "${company}_${"services".md5()}"

    // On a hit the network is never called.
    CacheManager.get(keyCache)?.let {
      cache = CacheType.HIT
      return it.value
    }

    result = this.network.fetchServices()

    // The entry expires at 23:59:59 today, so the cached data lasts until the end of the current
    // day.
    CacheManager.add(keyCache, result, Dates.today.with(hour = 23, minute = 59, second = 59).time)

    return result
  }

  /**
   * ViamaoRepository: method used to get it's (company) types
   *
   * @return The response from types as a String
   */
  suspend fun fetchTypes(): String {
    cache = CacheType.MISS
    result = ""

    val keyCache = "${company}_${"types".md5()}"

    CacheManager.get(keyCache)?.let {
      cache = CacheType.HIT
      return it.value
    }

    val response = this.network.fetchTypes()

    CacheManager.add(keyCache, response)

    return response
  }

  /**
   * ViamaoRepository: method used to get lines of it's service
   *
   * @param serviceID The service that the lines belongs to
   *
   * @return The response from lines as a String
   */
  suspend fun fetchLines(serviceID: String): String {
    cache = CacheType.MISS
    result = ""

    // The serviceID is hashed together with the resource name, for example "12lines", so each
    // service's lines are cached separately.
    val keyCache = "${company}_${"${serviceID}lines".md5()}"

    CacheManager.get(keyCache)?.let {
      cache = CacheType.HIT
      return it.value
    }

    val response = this.network.fetchLines(serviceID)

    CacheManager.add(keyCache, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

    return response
  }

  /**
   * ViamaoRepository: method used to get schedules of the line
   *
   * @param lineID The lineID that the schedule belongs to
   *
   * @return The response from the line schedule as a String
   */
  suspend fun fetchSchedules(lineID: String): String {
    cache = CacheType.MISS
    result = ""

    val keyCache = "${company}_${"${lineID}schedules".md5()}"

    CacheManager.get(keyCache)?.let {
      cache = CacheType.HIT
      return it.value
    }

    val response = this.network.fetchSchedules(lineID)

    CacheManager.add(keyCache, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

    return response
  }

  /**
   * ViamaoRepository: method used to get routes of the line
   *
   * @param lineID The lineID that the route belongs to
   *
   * @return The response from the line route as a String
   */
  suspend fun fetchRoutes(lineID: String): String {
    cache = CacheType.MISS
    result = ""

    val keyCache = "${company}_${"${lineID}routes".md5()}"

    CacheManager.get(keyCache)?.let {
      cache = CacheType.HIT
      return it.value
    }

    val response = this.network.fetchRoutes(lineID)

    CacheManager.add(keyCache, response, Dates.today.with(hour = 23, minute = 59, second = 59).time)

    return response
  }
}
