/*
 * Holds one vehicle position that Gson reads from JSON. The lng field is filled from the JSON key
 * long, and each field keeps its default when its key is absent.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Veiculo(
    @SerializedName("cor")
    var cor: Int = 0,
    @SerializedName("descricao")
    var descricao: String = "",
    @SerializedName("flagAnimacao")
    var flagAnimacao: String = "",
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("long")
    var lng: Double = 0.0,
    @SerializedName("numVeicGestor")
    var numVeicGestor: String = ""
)
