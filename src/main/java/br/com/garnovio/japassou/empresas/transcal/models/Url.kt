/*
 * Endpoint addresses for schedule lookups, route maps and the contact form. Entries with %s are
 * String.format templates: the arguments fill the placeholders in the order shown.
 */
package br.com.garnovio.japassou.empresas.transcal.models

class Url {
    var main : String = "https://transcal.com.br"
    var searchDate : String = "https://ngs.inf.br/transcal/horarios/getDataLiberada.php"
    var searchService : String = "https://ngs.inf.br/transcal/horarios/getServico.php"
    var searchSource : String = "https://ngs.inf.br/transcal/horarios/getOrigemDestino.php"
    var searchAddress: String = "https://ngs.inf.br/transcal/horarios/getLogradouro.php"
    var searchForm: String = "https://portalhrtranscal2.firebaseapp.com/Horarios"
    /**
     * Takes date, origin and service, in that order.
     */
    var searchLines: String =
        "https://ngs.inf.br/transcal/horarios/getLinhas.php?DATA=%s&ORIGEM=%s&SERVICO=%s"
    /**
     * Address comes first and date second here, while searchDetail takes the line before the date.
     */
    var searchLineFromAddress: String = "https://ngs.inf.br/transcal/horarios/getLinLog.php?LOGRADOURO=%s&DATA=%s"
    var searchDetail: String = "https://ngs.inf.br/transcal/horarios/getLinhasCompleta.php?LINHA=%s&DATA=%s"
    /**
     * Needs only the line.
     */
    var searchRoutes: String = "https://ngs.inf.br/transcal/horarios/getItinerario.php?LINHA=%s"
    var sact: String = "https://transcal.com.br/sact/"
    var sactSend: String =  "https://transcal.com.br/wp-json/contact-form-7/v1/contact-forms/146/feedback"
    /**
     * Takes the line, then the direction.
     */
    var maps : String = "https://transcal.com.br/wp-content/themes/transcal/mapa.php?linha=%s&sentido=%s"
}
