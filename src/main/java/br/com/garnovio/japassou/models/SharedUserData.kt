/*
 * Serializable record of shared location details with defaults so it can be built empty;
 * toFirebase turns it into a string-keyed map.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
class SharedUserData(
    var lat: Double = 0.0, var lng: Double = 0.0,
    var activity: Int = 4,
    var address: String = "",
    var sharedBy: Int = 1,
    var timeout: Long = -1,
    var negativates: MutableMap<String, Boolean> = mutableMapOf()
) {
    /**
     * The map holds only lat, lng, activity, sharedBy and timeout, while address and negativates
     * are left out.
     */
    fun toFirebase(): Map<String, Any> {
        val temp = mutableMapOf<String, Any>()
        temp["lat"] = lat
        temp["lng"] = lng
        temp["activity"] = activity
        temp["sharedBy"] = sharedBy
        temp["timeout"] = timeout
        return temp
    }
}
