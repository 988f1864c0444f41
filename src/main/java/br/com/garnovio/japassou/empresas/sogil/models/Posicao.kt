/*
 * Holds one timestamped location with speed, filled by Gson from capitalized JSON keys.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

/**
 * dataHora is kept as a plain string, and defaults cover absent keys.
 */
data class Posicao(

    @SerializedName("Latitude") var latitude: Double = 0.0,
    @SerializedName("Longitude") var longitude: Double = 0.0,

    @SerializedName("DataHora") var dataHora: String = "",
    @SerializedName("Velocidade") var velocidade: Double = 0.0

)
