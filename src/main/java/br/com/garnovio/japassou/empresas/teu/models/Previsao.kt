/*
 * Holds one record read from JSON under the @SerializedName keys; any absent key leaves its
 * empty-string or zero default.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

/**
 * Gson and kotlinx.serialization read the same keys, since every serialized name equals its
 * property name.
 */
@Serializable
data class Previsao(
    @SerializedName("apelidoLinha") var apelidoLinha: String = "",
    @SerializedName("codItinerario") var codItinerario: Int = 0,
    @SerializedName("cor") var cor: Int = 0,
    @SerializedName("prev") var prev: String = "",
    @SerializedName("sgLin") var sgLin: String = "",
    @SerializedName("tpAcess") var tpAcess: Int = 0,
    @SerializedName("numVeicGestor") var numVeicGestor: String = ""
)
