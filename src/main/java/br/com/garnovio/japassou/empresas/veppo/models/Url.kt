/*
 * Holds endpoint addresses as fixed strings; main, search and searchHorarios are identical, and
 * buscabus is a pattern with three %s slots for String.format.
 */
package br.com.garnovio.japassou.empresas.veppo.models

class Url {
	val main = "http://www.rodoviaria-poa.com.br/institucional/php/hora.php"
	val inter = "http://www.rodoviaria-poa.com.br/institucional/site/inter.html"
	val buscabusLocations = "https://www.buscaonibus.com.br/dynamic/js/locations.js"
	val search = "http://www.rodoviaria-poa.com.br/institucional/php/hora.php"
	val searchHorarios = "http://www.rodoviaria-poa.com.br/institucional/php/hora.php"
	val buscabus = "https://www.buscaonibus.com.br/horario/%s/%s?dt=%s"
	
	val sac = ""
	val sacSend = ""
}
