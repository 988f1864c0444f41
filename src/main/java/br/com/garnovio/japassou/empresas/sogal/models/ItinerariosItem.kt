/*
 * Gson model of one route entry: a street and its city, both optional.
 */
package br.com.garnovio.japassou.empresas.sogal.models

import com.google.gson.annotations.SerializedName

data class ItinerariosItem(

	@field:SerializedName("cidade")
	val cidade: String? = null,

	@field:SerializedName("logradouro")
	val logradouro: String? = null
)
