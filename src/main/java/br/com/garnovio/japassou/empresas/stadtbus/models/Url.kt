/*
 * Endpoint addresses for this company; ContatoModel posts the contact form to sacSend.
 */
package br.com.garnovio.japassou.empresas.stadtbus.models

class Url {
    /**
     * The only var here, so this address can be replaced at runtime.
     */
    var cities = "https://app-data.example/pro/companies/12/cities.json"
    val main = "https://editor.mobilibus.com/web/timetable/"
    /**
     * Template with two %s slots, to be filled with String.format.
     */
    val path = "https://editor.mobilibus.com/web/detalhes-linha/%s/%s"
    val position = "https://editor.mobilibus.com/web/refresh-vehicle-in-route"
    val ticketsValue = ""
    val sac = "http://www.stadtbus.com.br/capa/cachoeirinha/contato.html"
    val sacSend = "http://www.stadtbus.com.br/capa/cachoeirinha/enviar.php"
}
