/*
 * Holds a coordinate pair parsed by Gson; each value stays null when its key is absent.
 */
package br.com.garnovio.japassou.models

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("latitude")
    val latitude: Double? = null,
    @SerializedName("longitude")
    val longitude: Double? = null)
