/*
 * Holds a line's itinerary data as read-only nullable values, all defaulting to null.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

data class Itinerario(
	@field:SerializedName("linhasChild")
	val linhasChild: List<LinhasChildItem>? = null,

	@field:SerializedName("abrevLinha")
	val abrevLinha: String? = null,

	@field:SerializedName("linha")
	val linha: String? = null,

	@field:SerializedName("nomeLinha")
	val nomeLinha: String? = null,

	@field:SerializedName("itinerarios")
	val itinerarios: List<ItinerariosItem>? = null
)
