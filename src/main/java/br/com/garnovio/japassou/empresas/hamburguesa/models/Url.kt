/*
 * Holds fixed addresses for the schedule page, its search action and tickets, which is empty.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.models

class Url {
    val main = "http://www.hamburguesa.com.br/site/horarios/horarios.php"
    val search = "http://www.hamburguesa.com.br/site/horarios/horarios.php?acao=busca"
    val tickets =""
}
