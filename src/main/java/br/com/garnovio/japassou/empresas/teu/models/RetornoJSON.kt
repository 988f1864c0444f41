/*
 * Gson response wrapping Parada objects with a flag; absent keys leave an empty list and false.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class RetornoJSON(
    @SerializedName("paradas") var paradas: MutableList<Parada> = mutableListOf(),
    @SerializedName("sucesso") var sucesso: Boolean = false
)
