/*
 * Returns lines text from CacheManager when an entry exists, otherwise fetches it over the network
 * and stores it under a company-scoped key. One shared instance is built lazily, and later
 * getInstance calls return it whatever company or network they pass.
 */
package br.com.garnovio.japassou.empresas.sinoscap.mvp.data

import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.enums.CacheType
import br.com.garnovio.japassou.extensions.md5

class SinoscapRepository(
    private val company: String,
    private val network: SinoscapNetwork
) {

    var cache: CacheType = CacheType.MISS

    var result = ""

    suspend fun fetchLines():String {
        // Reset on each call, so HIT shows only that this call used a stored entry.
        cache = CacheType.MISS
        result = ""

        // The key joins the company with the md5 of a fixed word, giving each company its own
        // entry.
        val tag = "${company}_${"lines".md5()}"

        val cached = CacheManager.get(tag)

        if (cached != null) {
            cache = CacheType.HIT

            return cached.value
        }

        val fetchedLines = network.fetchLines()
        CacheManager.add(tag, fetchedLines)

        return fetchedLines
    }

    companion object {

        @Volatile
        private var instance: SinoscapRepository? = null
        fun getInstance(company: String, network: SinoscapNetwork) =
            instance ?: synchronized(this) {
                instance
                    ?: SinoscapRepository(
                        company,
                        network
                    )
                        .also { instance = it }
            }
    }
}
