/*
 * Holds one shared bus-line record and a map of per-user entries, and derives display text, map
 * location, icon and timeout from the entry keyed by `user`. Every derived property reads
 * users[user] with `!!`, so `user` must be a key present in `users` before any of them is read, or
 * a NullPointerException is thrown. toFirebase writes the line fields plus that one user's entry.
 */
package br.com.garnovio.japassou.models

import android.location.Location
import br.com.garnovio.japassou.R
import kotlinx.serialization.Serializable

@Serializable
class SharedData(
        var company: String = "",
        var service: String = "",
        var direction: String = "",
        var days: String = "",
        var lineID: String = "",
        var line: String = "",
        var hour: String = "",
        var users: MutableMap<String, SharedUserData> = mutableMapOf(),
        var id: String = "",
        var user: String = ""
) {

    val information: String
        get() {
            // The text uses the activity label rather than the raw code, and it reads address,
            // activity and location, so it depends on the same users[user] entry; the address line
            // is added only when it is non-empty.
            val info = company + "    " + service + "    " + direction + "    " + activityF+
                    "\n" + line + "\n" + hour + "\nlocation: " + location.latitude + ", " + location.longitude
            return if (address.length > 0) "$info\n$address" else info
        }
    val address: String
        get() = users[user]!!.address

    val activity: Int
        get() = users[user]!!.activity

    val activityF: String
        get() {
            // Codes other than 0, 3 and 8 give an empty label, which information still joins
            // between its four-space separators.
            when (activity) {
                0 -> return "Andando"
                3 -> return "Parado"
                8 -> return "Lento"
                else -> return ""
            }
        }

    val sharedBy: Int
        get() = users[user]!!.sharedBy

    val sharedByDrawable: Int
        get() {
            // Codes 2 and 3 share the yellow icon; any other code, such as 0, falls back to the
            // red icon used for 1.
            when (sharedBy) {
                1 -> return R.drawable.ic_bus_location_red_64dp
                2 -> return R.drawable.ic_bus_location_yellow_64dp
                3 -> return R.drawable.ic_bus_location_yellow_64dp
                4 -> return R.drawable.ic_bus_location_black_64dp
                else -> return R.drawable.ic_bus_location_red_64dp
            }
        }

    val serviceF: String
        get() {
            // Unknown service codes give an empty string.
            when (service) {
                "URB" -> return "Urbano"
                "TOD" -> return "Todos"
                "SEM" -> return "Semidireto"
                "SEL" -> return "Seletivo"
                "ROT" -> return "Rotas"
                "MUN" -> return "Municipal"
                "MET" -> return "Metropolitano"
                "INT" -> return "Integração"
                "FAC" -> return "Faculdade"
                "EXE" -> return "Executivo"
                "COM" -> return "Comum"
                "ADA" -> return "Adaptados"
                else -> return ""
            }
        }

    val location : Location
        get() {
            // A new Location is built on each read, so changing the returned object does not
            // change the stored lat or lng.
            val locationInt = Location("shared")
            locationInt.latitude = users[user]!!.lat
            locationInt.longitude = users[user]!!.lng
            return locationInt
        }

    val timeout: Long
        get() = users[user]!!.timeout

    fun toFirebase(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // company, lineID, id and user are not written; the current user's entry is nested under
        // "users", keyed by user.
        map["direction"] = direction
        map["service"] = service
        map["days"] = days
        map["line"] = line
        map["hour"] = hour
        map["users"] = mutableMapOf(user to users[user]!!.toFirebase())
        return map
    }
}
