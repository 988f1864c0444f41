/*
 * One place entry; coordinates lat and lng are kept as strings.
 */
package br.com.garnovio.japassou.empresas.veppo.models.buscabus

data class City(
	val linkName:String,
	val htmlName:String,
	val htmlFullName:String,
	val state:String,
	val lat:String,
	val lng:String,
	val type:String,
)
