/*
 * Endpoint addresses, each a getter returning a constant string: contact page and its submit
 * script, timetable, line details and vehicle position refresh.
 */
package br.com.garnovio.japassou.empresas.transbus.models

class Url {

    val ticketsValue: String
        get() = ""

    val sac: String
        get() = "http://www.onibus-sac.example/capa/cachoeirinha/contato.html"

    val sacSend: String
        get() = "http://www.onibus-sac.example/capa/cachoeirinha/enviar.php"

    val main: String
        get() = "https://editor.mobilibus.com/web/timetable/YOUR_PROJECT_ID"

    val path: String
        get() = "https://editor.mobilibus.com/web/detalhes-linha/YOUR_PROJECT_ID"

    val position: String
        get() = "https://editor.mobilibus.com/web/refresh-vehicle-in-route"
}
