/*
 * Gson response carrying two separate string lists and a flag; any absent key keeps its empty list
 * or false.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class RetornoListaLinhas(
    @SerializedName("linhas") var linhas: MutableList<String> = mutableListOf(),
    @SerializedName("subLinhas") var subLinhas: MutableList<String> = mutableListOf(),
    @SerializedName("sucesso") var sucesso: Boolean = false
)
