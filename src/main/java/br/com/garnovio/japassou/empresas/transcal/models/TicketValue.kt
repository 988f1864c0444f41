/*
 * Fare per service class; each stays "-" until assigned.
 */
package br.com.garnovio.japassou.empresas.transcal.models

class TicketValue {
    var convencional = "-"
    var executivo = "-"
    var seletivo = "-"
}
