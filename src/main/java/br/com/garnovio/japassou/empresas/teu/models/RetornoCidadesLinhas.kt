/*
 * Gson response of a string list plus a flag; absent keys leave an empty list and false.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class RetornoCidadesLinhas(
    @SerializedName("cidade") var cidade: MutableList<String> = mutableListOf(),
    @SerializedName("sucesso") var sucesso: Boolean = false
)
