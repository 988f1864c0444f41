/*
 * Holds one vehicle position that Gson reads from the Veiculo, Latitude, Longitude and DataHora
 * keys, with defaults for missing keys.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

data class Coordenada(
    @SerializedName("Veiculo")
    var veiculo: String = "",

    @SerializedName("Latitude")
    var latitude: Double = 0.0,

    @SerializedName("Longitude")
    var longitude: Double = 0.0,
    @SerializedName("DataHora")
    var dataHora: String = ""
) {
    /**
     * Both start at 0.0 and lie outside the constructor, so equals, hashCode and copy ignore them.
     */
    var previousLat: Double = 0.0
    var previousLng: Double = 0.0
}
