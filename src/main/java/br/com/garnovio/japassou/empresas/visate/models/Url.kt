/*
 * Holds fixed web address strings as read-only properties. Each value is set when a Url is
 * created, is never reassigned, and is read by its property name.
 */
package br.com.garnovio.japassou.empresas.visate.models

@Suppress("SpellCheckingInspection")
class Url {
    val main = "https://editor.mobilibus.com/web/timetable/230tf"
    val path = "https://editor.mobilibus.com/web/detalhes-linha/230tf"
    val position = "https://editor.mobilibus.com/web/refresh-vehicle-in-route"
    val sac = "http://www.transit-operator.example/capa/cachoeirinha/contato.html"
    val ticketsValue = "http://www.bus-operator.example/linhas-e-horarios"
    val sacSend = "http://www.transit-operator.example/capa/cachoeirinha/enviar.php"
}
