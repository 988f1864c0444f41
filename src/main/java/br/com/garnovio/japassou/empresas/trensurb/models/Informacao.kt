/*
 * Describes one train-operation status response so that either Gson or kotlinx.serialization can
 * decode it. Each property carries a @SerializedName for Gson, plus a matching @SerialName
 * wherever the JSON key differs from the property name. Nested TrechosItem and IntervalosItem
 * lists hold the per-section and per-interval records.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string, zero,
 * false or an empty list. The hyphenated key strings, including "intervaro-entre-trens", must
 * match the feed exactly.
 */
@Serializable
data class Informacao(
        @SerializedName("motivo")
	var motivo: String= "",

        @SerializedName("tipo")
	var tipo: String= "",

        @SerializedName("historico-uo") @SerialName("historico-uo")
	var historicoUo: String= "",

        @SerializedName("trechos")
	var trechos: List<TrechosItem> = arrayListOf(),

        @SerializedName("historico-data") @SerialName("historico-data")
	var historicoData: String= "",

        @SerializedName("intervaro-entre-trens") @SerialName("intervaro-entre-trens")
	var intervaloEntreTrens: Int = 0,

        @SerializedName("tem-previsao-normalizacao") @SerialName("tem-previsao-normalizacao")
	var temPrevisaoNormalizacao: Boolean = false,

        @SerializedName("intervalos")
	var intervalos: List<IntervalosItem> = arrayListOf(),

        @SerializedName("consulta-hora") @SerialName("consulta-hora")
	var consultaHora: String= "",

	@SerializedName("descricao-situacao-operacional") @SerialName("descricao-situacao-operacional")
	var descricaoSituacaoOperacional: String= "",

	@SerializedName("horario-previsao-normalizacao") @SerialName("horario-previsao-normalizacao")
	var horarioPrevisaoNormalizacao: String= "",

	@SerializedName("status-situacao-operacional") @SerialName("status-situacao-operacional")
	var statusSituacaoOperacional: Int = 0,

	@SerializedName("consulta-data") @SerialName("consulta-data")
	var consultaData: String= ""
)
