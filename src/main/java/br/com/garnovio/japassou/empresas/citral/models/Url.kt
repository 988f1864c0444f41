/*
 * Holds fixed address strings; searchHorarios is a format template whose %s takes a line value
 * before use.
 */
package br.com.garnovio.japassou.empresas.citral.models

class Url {

    val main: String = "https://www.citral.tur.br"
    val source: String = "https://www.citral.tur.br"
    val destination: String = "https://www.citral.tur.br/cidades"
    val search: String = "https://www.citral.tur.br"
    val searchHorarios: String = "http://www.rioguaiba.com.br/Horarios.aspx?lin=%s"

}
