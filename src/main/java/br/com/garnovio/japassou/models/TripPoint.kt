/*
 * Gson maps Latitude, Longitude and Sentido into these nullable fields, and missing keys stay
 * null.
 */
package br.com.garnovio.japassou.models

import com.google.gson.annotations.SerializedName

data class TripPoint(
    @SerializedName("Latitude")
    val latitude: Double? = null,
    @SerializedName("Longitude")
    val longitude: Double? = null,
    @SerializedName("Sentido")
    val sentido: Int? = null
)
