/*
 * Holds count and City entries keyed by String; nothing ties them together.
 */
package br.com.garnovio.japassou.empresas.veppo.models.buscabus

data class Locations(
	val count:Int,
	val locations:Map<String, City>
)
