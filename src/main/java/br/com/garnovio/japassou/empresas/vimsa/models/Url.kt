/*
 * Fixed endpoint addresses as read-only strings; main and path both end in the literal segment
 * PROJECT_ID.
 */
package br.com.garnovio.japassou.empresas.vimsa.models

class Url {
    val main = "https://editor.mobilibus.com/web/timetable/PROJECT_ID"
    val path = "https://editor.mobilibus.com/web/detalhes-linha/PROJECT_ID"
    val position = "https://editor.mobilibus.com/web/refresh-vehicle-in-route"
    val sac = "http://www.transit-company.example/sac-3/sac"
    /**
     * Holds the same address as sac.
     */
    val sacSend = "http://www.transit-company.example/sac-3/sac"
    val ticketsValue = "http://www.transit-company.example/vale-eletronico/tabelas-de-precos"
}
