/*
 * Gson model of a child line: its code and its own list of route entries.
 */
package br.com.garnovio.japassou.empresas.sogal.models

import com.google.gson.annotations.SerializedName

data class LinhasChildItem(

	@field:SerializedName("linha")
	val linha: String? = null,

	@field:SerializedName("itinerarios")
	val itinerarios: List<ItinerariosItem>? = null
)
