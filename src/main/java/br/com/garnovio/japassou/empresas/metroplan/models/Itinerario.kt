/*
 * Holds a street and municipality pair, and other classes can extend it.
 */
package br.com.garnovio.japassou.empresas.metroplan.models

open class Itinerario(var logradouro: String = "",
                      var municipio: String = "")
