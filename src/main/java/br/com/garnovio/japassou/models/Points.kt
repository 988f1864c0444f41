/*
 * Immutable record whose nullable fields Gson binds to the JSON keys placeId, originalIndex and
 * location.
 */
package br.com.garnovio.japassou.models

import com.google.gson.annotations.SerializedName

data class Points(
    @SerializedName("placeId")
    val placeId: String? = null,
    @SerializedName("originalIndex")
    val originalIndex: Int? = null,
    @SerializedName(value = "location")
    val location: Location? = null
)
