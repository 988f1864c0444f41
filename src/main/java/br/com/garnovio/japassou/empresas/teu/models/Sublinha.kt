/*
 * Holds one sublinha record that Gson reads from the JSON keys cod, nom and sgl.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Sublinha(
    @SerializedName("cod")
    var cod: Int = 0,
    @SerializedName("nom")
    var nom: String = "",
    @SerializedName("sgl")
    var sgl: String = ""
)
