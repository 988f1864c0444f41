/*
 * Guaiba page addresses; main and search are the same page, and searchHorarios has a %s
 * placeholder.
 */
package br.com.garnovio.japassou.empresas.guaiba.models

class Url {
    val main = "http://www.rioguaiba.com.br/linhas.aspx"
    val search = "http://www.rioguaiba.com.br/linhas.aspx"
    val searchHorarios = "http://www.rioguaiba.com.br/Horarios.aspx?lin=%s"
}
