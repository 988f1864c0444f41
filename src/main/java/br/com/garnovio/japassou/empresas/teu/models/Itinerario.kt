/*
 * One coordinate point; Gson maps JSON keys coordX to lng and coordY to lat.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Itinerario (
    @SerializedName("coordX")
    var lng: Double = 0.0,
    @SerializedName("coordY")
    var lat: Double = 0.0
)
