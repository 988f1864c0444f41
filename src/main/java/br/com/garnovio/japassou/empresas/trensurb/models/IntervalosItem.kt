/*
 * Holds one interval entry: an integer intervalo between a departure station and an arrival
 * station. It uses the same dual Gson/kotlinx key mapping and defaults as Informacao.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntervalosItem(
        @SerializedName("intervalo")
	var intervalo: Int = 0,

        @SerializedName("estacao-chegada") @SerialName("estacao-chegada")
	var estacaoChegada: String= "",

        @SerializedName("estacao-partida") @SerialName("estacao-partida")
	var estacaoPartida: String= ""
)
