/*
 * Keeps string values in a private SharedPreferences file, each wrapped in a CacheBase with an
 * expiry time and stored as JSON. init must run before any other call, because both lateinit
 * fields are only set there. Reads return null for missing or expired entries, and expired entries
 * stay stored until deleted.
 */
package br.com.garnovio.japassou.data.db

import android.content.Context
import android.content.SharedPreferences

import br.com.garnovio.japassou.extensions.fromJson
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.CacheBase

import khronos.Dates
import khronos.with

import kotlinx.serialization.encodeToString

object CacheManager {

    private lateinit var editor: SharedPreferences.Editor
    private lateinit var prefs: SharedPreferences

    operator fun invoke(): CacheManager = this

    fun init(context: Context) {
        prefs = context.getSharedPreferences("br.com.garnovio.japassou.cache", Context.MODE_PRIVATE)
        editor = prefs.edit()
    }

    /**
     * By default an entry expires at 23:59:59 today. Empty strings and "[]" are not written, so
     * get then returns an older value or null.
     */
    fun add(key: String, value: String, expiresAt: Long = Dates.today.with(hour = 23, minute = 59, second = 59).time) {
        if (value != "" && value != "[]") {
            val cache = CacheBase(expiresAt, value)
            editor.putString(key, json.encodeToString(cache)).commit()
        }
    }

    operator fun get(key: String): CacheBase? {
        val cacheJson = prefs.getString(key, "")!!
        if (cacheJson != "") {
            val cache = cacheJson.fromJson<CacheBase?>()!!
            if (cache.expiresAt >= Dates.today.time) {
                return cache
            }
        }
        return null
    }

    /**
     * This only checks that the key is present, so it can be true while get returns null for an
     * expired entry.
     */
    fun has(key: String): Boolean {
        return prefs.contains(key)
    }

    fun del(key: String) {
        editor.remove(key).commit()
    }

    fun delStartsWith(start: String) {
        if (start.isEmpty()) return
        for (key in prefs.all.keys) {
            if (key.startsWith(start)) {
                del(key)
            }
        }
    }

    fun delAll() {
        editor.clear().commit()
    }

}
