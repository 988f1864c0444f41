/*
 * Holds fixed web addresses for the Trensurb home page and operations page.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

class Url {
    val main = "http://trensurb.gov.br"
    val search = "http://trensurb.gov.br/paginas/operacoes.php"
    val sac = ""
}
