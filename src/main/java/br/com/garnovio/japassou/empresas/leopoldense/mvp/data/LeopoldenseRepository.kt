/*
 * Serves line, schedule and route JSON from CacheManager when an entry is present; otherwise it
 * fetches the data from the network and stores the text under the same key, empty strings
 * included. Each fetch resets cache to MISS and sets it to HIT only on a hit, so callers should
 * read cache after the call returns.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class LeopoldenseRepository(
	private val company: String,
	private val network: LeopoldenseNetwork
) {

	companion object {

		@Volatile
		private var instance: LeopoldenseRepository? = null

		/**
		 * Double-checked locking: once the first instance exists, later calls return it and ignore
		 * their company and network arguments.
		 */
		fun getInstance(company: String, network: LeopoldenseNetwork) =
			instance ?: synchronized(this) {
				instance ?: LeopoldenseRepository(company, network).also { instance = it }
			}
	}

	var cache: CacheType = CacheType.MISS
	var result: String = ""

	suspend fun fetchLines(): String {
		cache = CacheType.MISS
		result = ""
		val key = company + "_" + "sources".md5()
		val cached = CacheManager.get(key)
		return if (cached != null) {
			cache = CacheType.HIT
			cached.value
		}
		else network.fetchLines().also {
			CacheManager.add(key, it)
		}
	}

	suspend fun fetchSchedules(lineID: String): String {
		cache = CacheType.MISS
		// The key is the company, an underscore, then the md5 of lineID joined to "schedules", so
		// line "12" hashes "12schedules".
		val key = company + "_" + (lineID + "schedules").md5()
		val cached = CacheManager.get(key)
		return if (cached != null) {
			cache = CacheType.HIT
			cached.value
		}
		else network.fetchSchedules(lineID).also {
			CacheManager.add(key, it)
		}
	}

	suspend fun fetchRoutes(lineID: String): String {
		cache = CacheType.MISS
		result = ""
		val key = company + "_" + (lineID + "routes").md5()
		val cached = CacheManager.get(key)
		return if (cached != null) {
			cache = CacheType.HIT
			cached.value
		}
		else network.fetchRoutes(lineID).also {
			CacheManager.add(key, it)
		}
	}

}
