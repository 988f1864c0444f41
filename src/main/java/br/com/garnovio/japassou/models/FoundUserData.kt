/*
 * Stores one user's position and status codes, and maps the codes to a label and an icon.
 */
package br.com.garnovio.japassou.models

import br.com.garnovio.japassou.R

class FoundUserData(
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var activity: Int = -1,
    var sharedBy: Int = -1,
    var timeout: Long = -1L,
    var negativates: MutableMap<String, Boolean> = mutableMapOf()
) {
    /**
     * Unlisted codes, including the default -1, give an empty label.
     */
    fun getActivityF() = when(activity) {
        0 -> "Andando"
        3 -> "Parado"
        8 -> "Lento"
        else -> ""
    }

    /**
     * Unlisted codes, including the default -1, get the red icon.
     */
    fun getSharedByDrawable() = when(sharedBy) {
        2 -> R.drawable.ic_bus_location_yellow_64dp
        3 -> R.drawable.ic_bus_location_black_64dp
        else -> R.drawable.ic_bus_location_red_64dp
    }
}
