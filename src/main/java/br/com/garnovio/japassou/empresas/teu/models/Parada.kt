/*
 * Holds a stop whose fields Gson fills from the JSON keys named in SerializedName, with a position
 * and a Ponto kept beside them.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Parada(
    @SerializedName("cod")
    var cod: Int = 0,
    @SerializedName("end")
    var end: String = "",
    @SerializedName("sent")
    var sent: String = "",
    @SerializedName("siu")
    var siu: String = "",
    @SerializedName("temVeic")
    var temVeic: Boolean = false
) {
    /**
     * Body properties are left out of data-class equals, hashCode and copy, so a copy gets -1 and
     * a fresh Ponto.
     */
    var position = -1
    var ponto: Ponto = Ponto()
}
