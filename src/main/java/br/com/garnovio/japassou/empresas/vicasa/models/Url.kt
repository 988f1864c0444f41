/*
 * Holds fixed web addresses; searchHorarios is a format pattern whose %s takes a line id.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

class Url {
    val main: String = "http://www.vicasa.com.br"
    val search: String = "http://www.vicasa.com.br/busca_linhas_submit.asp"
    val searchHorarios: String = "http://www.vicasa.com.br/_mostra_linhas.asp?LineId=%s"
    val sac: String =  ""
    val sacSend: String = ""
}
