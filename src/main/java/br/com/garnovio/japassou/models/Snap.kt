/*
 * Gson maps the JSON snappedPoints array here, which is null when absent.
 */
package br.com.garnovio.japassou.models

import com.google.gson.annotations.SerializedName

data class Snap(
    @SerializedName("snappedPoints")
    val snappedPoints: List<Points>? = null
)
