/*
 * Holds the address of this company's public lines page as a fixed, read-only value.
 */
package br.com.garnovio.japassou.empresas.cmt.models

class Url {

    val main: String = "https://www.cmtrs.com.br/linhas.html"

}
