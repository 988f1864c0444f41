/*
 * Gson-mapped line with its itinerary list; both values may be null.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

data class LinhasChildItem(

	@SerializedName("linha")
	val linha: String? = null,

	@SerializedName("itinerarios")
	val itinerarios: List<ItinerariosItem>? = null
)
