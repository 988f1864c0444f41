/*
 * Holds the fixed web address of the Central timetable page.
 */
package br.com.garnovio.japassou.empresas.central.models

class Url {
	val main : String = "http://www.centraltransportes.com.br/nova/#horarios"
}
