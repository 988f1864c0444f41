/*
 * Holds a point that Gson maps from JSON, where key x fills lng and key y fills lat.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Ponto(
    @SerializedName("cod")
    var cod: Int = 0,
    @SerializedName("desc")
    var desc: String = "",
    @SerializedName("siu")
    var siu:String = "",
    @SerializedName("x")
    var lng:Double = 0.0,
    @SerializedName("y")
    var lat: Double = 0.0
){
    /**
     * Being outside the constructor, it plays no part in equals or copy and starts at -1.
     */
    var position = -1
}
