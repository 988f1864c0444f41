/*
 * Gson-mapped itinerary stop with a city and a street; either may be null.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

data class ItinerariosItem(

	@SerializedName("cidade")
	val cidade: String? = null,

	@SerializedName("logradouro")
	val logradouro: String? = null
)
