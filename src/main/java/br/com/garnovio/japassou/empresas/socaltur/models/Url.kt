/*
 * Holds one fixed web address as a read-only property on every instance.
 */
package br.com.garnovio.japassou.empresas.socaltur.models

class Url {
    val main: String = "http://www.socalturivoti.com.br/Intermunicipal"
}
