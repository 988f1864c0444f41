package br.com.garnovio.japassou.empresas.trensurb.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys leave 0 or empty strings.
 */
data class IntervalosItem(
        @SerializedName("intervalo")
	var intervalo: Int = 0,

        @SerializedName("estacao-chegada")
	var estacaoChegada: String= "",

        @SerializedName("estacao-partida")
	var estacaoPartida: String= ""
)
