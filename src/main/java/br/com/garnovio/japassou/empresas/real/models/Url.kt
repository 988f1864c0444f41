/*
 * Fixed page addresses for itineraries, itinerary search and fares; the search address has two %s
 * slots that take the linha and tabela values, in that order.
 */
package br.com.garnovio.japassou.empresas.real.models

class Url() {
    val main = "http://www.realrodovias.com.br/?pagina=itinerarios"
    val search =
        "http://www.realrodovias.com.br/?pagina=itinerariosPesquisa&detalhe=&linha=%s&tabela=%s&enviaConsulta=Consultar"
    val tickets = "http://www.realrodovias.com.br/?pagina=passagensValores&detalhe=tarifas"
}
