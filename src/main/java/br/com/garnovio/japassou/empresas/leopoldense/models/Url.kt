/*
 * Fixed addresses. search is a format string whose %s receives the line value.
 */
package br.com.garnovio.japassou.empresas.leopoldense.models

class Url {
    val main: String = "http://www.leopoldense.com.br"
    val search: String = "${main}/horarios.php?linha=%s"
    val searchHorarios: String = search
    val sac: String = ""
    val sacSend = ""
}
