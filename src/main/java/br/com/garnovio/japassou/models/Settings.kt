/*
 * Keeps app preferences in memory and writes each one to SharedPreferences under a
 * "settings."-prefixed key as soon as it is assigned. The loading flag turns those writes off, so
 * load() sets it, reads every key back through the same setters, then clears it. Without that
 * flag, loading would write back every value it had just read. Lists and maps are stored as JSON
 * through the Gson of a newly constructed App. Until load() runs, readers see the field
 * initializers.
 */
package br.com.garnovio.japassou.models

import android.content.SharedPreferences
import br.com.garnovio.japassou.app.App
import com.google.gson.reflect.TypeToken

class Settings(private val prefs: SharedPreferences) {
    /**
     * True only while load() runs; every setter checks it and skips writing to prefs.
     */
    var loading = false

    var adsShowAfter: Long = 0L
        set(value) {
            field = value
            if (!loading) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so no failure comes back here; the other setters follow the same
                // pattern.
                prefs.edit().putLong("settings.adsShowAfter", value).apply()
            }
        }

    var adsTimeBetween: Int = 5
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putInt("settings.adsTimeBetween", value).apply()
            }
        }

    var dismissedMessages: String = ""
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.dismissedMessages", value).apply()
            }
        }

    var favorities: String = ""
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.favorities", value).apply()
            }
        }

    /**
     * Only assigning a new list persists it and raises searchesChanged; changing the list in place
     * skips the setter, so nothing is saved. The same holds for cache, alarms and companies.
     */
    var shortcuts: MutableList<Shortcut> = mutableListOf()
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.shortcuts", App().gson.toJson(value)).apply()
                searchesChanged = true
            }
        }

    /**
     * In-memory only and never written to prefs; load() resets it to false.
     */
    var searchesChanged: Boolean = false

    /**
     * When the key is missing, load() gives 0 rather than this -1 initializer.
     */
    var layout: Int = -1
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putInt("settings.layout", value).apply()
            }
        }

    var acceptTerms: Boolean = false
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putBoolean("settings.acceptTerms", value).apply()
            }
        }

    var acceptPrivacy: Boolean = false
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putBoolean("settings.acceptPrivacy", value).apply()
            }
        }

    var isIntroShown: Boolean = false
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putBoolean("settings.introShown", value).apply()
            }
        }

    var alreadyRated: Boolean = false
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putBoolean("settings.alreadyRated", value).apply()
            }
        }

    var rateTimeout: Long = -1L
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putLong("settings.rateTimeout", value).apply()
            }
        }

    var userType: Int = -1
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putInt("settings.userType", value).apply()
            }
        }

    var userCompany: String = ""
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.userCompany", value).apply()
            }
        }

    var usedTimes: Int = 0
        set(value) {
            field = value
            if (!loading) {
                // The key is settings.userTimes, which is also the key load() reads.
                prefs.edit().putInt("settings.userTimes", value).apply()
            }
        }

    /**
     * Shuffles the range 20..30 and takes its last element, so the result is a random integer from
     * 20 to 30 inclusive, e.g. a shuffle ending in 27 gives 27. An initializer does not run the
     * setter, so this value is not saved.
     */
    var donateDays: Int = (20..30).shuffled().last()
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putInt("settings.donateDays", value).apply()
            }
        }

    var uid: String = ""
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.uid", value).apply()
            }
        }

    var cache: MutableMap<String, CacheBase> = mutableMapOf()
        set(value) {
            field = value
            // The field is already assigned, so if serializing or saving fails, the new value
            // stays in memory and the error goes to crashlytics instead of to the caller.
            try {
                if (!loading) {
                    prefs.edit().putString("settings.cache", App().gson.toJson(field)).apply()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
            }
        }

    var alarms: MutableMap<String, AlarmBase> = mutableMapOf()
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.alarms", App().gson.toJson(field)).apply()
            }
        }

    var companies: MutableList<CompanyBase> = mutableListOf()
        set(value) {
            field = value
            if (!loading) {
                prefs.edit().putString("settings.companies", App().gson.toJson(field)).apply()
            }
        }

    /**
     * Each missing key falls back to a default; for collections the default is the JSON of an
     * empty list or map, so fromJson still gets text to parse.
     */
    fun load() {
        loading = true
        adsShowAfter = prefs.getLong("settings.adsShowAfter", 0)
        adsTimeBetween = prefs.getInt("settings.adsTimeBetween", 5)
        dismissedMessages = prefs.getString("settings.dismissedMessages", "")!!
        favorities = prefs.getString("settings.favorities", "")!!
        layout = prefs.getInt("settings.layout", 0)
        acceptTerms = prefs.getBoolean("settings.acceptTerms", false)
        acceptPrivacy = prefs.getBoolean("settings.acceptPrivacy", false)
        isIntroShown = prefs.getBoolean("settings.introShown", false)
        alreadyRated = prefs.getBoolean("settings.alreadyRated", false)
        rateTimeout = prefs.getLong("settings.rateTimeout", -1L)
        userType = prefs.getInt("settings.userType", -1)
        userCompany = prefs.getString("settings.userCompany", "")!!
        usedTimes = prefs.getInt("settings.userTimes", 0)
        // A missing key draws a new random value, which is not saved because loading is still
        // true, so two loads without an assignment in between can give different numbers.
        donateDays = prefs.getInt("settings.donateDays", (20..30).shuffled().last())
        uid = prefs.getString("settings.uid", "")!!
        // The anonymous TypeToken subclass keeps MutableList<Shortcut> as the type at runtime, so
        // Gson builds Shortcut elements rather than generic maps.
        shortcuts = App().gson.fromJson(
            prefs.getString(
                "settings.shortcuts",
                App().gson.toJson(mutableListOf<Shortcut>())
            )!!,
            object : TypeToken<MutableList<Shortcut>>() {}.type
        )
        // While loading, the setter does not raise the flag; this line also clears any flag left
        // over from before the reload.
        searchesChanged = false
        cache = App().gson.fromJson(
            prefs.getString("settings.cache", App().gson.toJson(mutableMapOf<String, CacheBase>()))!!,
            object : TypeToken<MutableMap<String, CacheBase>>() {}.type
        )
        alarms = App().gson.fromJson(
            prefs.getString("settings.alarms", App().gson.toJson(mutableMapOf<String, AlarmBase>()))!!,
            object : TypeToken<MutableMap<String, AlarmBase>>() {}.type
        )
        companies = App().gson.fromJson(
            prefs.getString("settings.companies", App().gson.toJson(mutableListOf<CompanyBase>()))!!,
            object : TypeToken<MutableList<CompanyBase>>() {}.type
        )
        // Turns persistence back on for later assignments; this line runs only if every read and
        // parse above succeeds.
        loading = false
    }
}
