/*
 * Holds one fixed web address as a read-only property.
 */
package br.com.garnovio.japassou.empresas.catsul.models

class Url {
    val main: String = "https://www.travessiapoaguaiba.com.br/site/default.asp"
}
