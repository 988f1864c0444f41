/*
 * Gathers fixed endpoint strings for one web service. Every entry except main uses the same host,
 * port and REST path prefix. Entries with %s placeholders need two values substituted, in order,
 * before they form a usable address.
 */
package br.com.garnovio.japassou.empresas.teu.models

class Url {
    /**
     * Unlike every other entry, main points to a timetable page on another host and has no
     * placeholders.
     */
    val main = "https://editor.mobilibus.com/web/timetable/4xwip"
    /**
     * buscarNotificacao, cidadesLinhas and buscarLinhas take no arguments. Their callback and
     * underscore query values are fixed text, so the query string never changes between uses.
     */
    val buscarNotificacao =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarNotificacao/retornoVerificaNotificacoes?callback=jQuery110209017434229842975_1591049560338&_=1591049560339"
    val cidadesLinhas =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/cidadesLinhas/retornoJSONCidadesLinhas?callback=jQuery110209017434229842975_1591049560340&_=1591049560341"
    val buscarLinhas =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarLinhas/retornoJSONListaLinhas?callback=jQuery11020811645836988864_1591055202413&_=1591055202414"
    /**
     * From here to the end, each template has two %s slots in consecutive path segments. A
     * Java-style formatter given fewer than two arguments throws instead of producing a partial
     * address.
     */
    val buscarParadasPorLinha =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarParadasPorLinha/%s/%s/retornoJSON?callback=jQuery110209595349389092618_1591060333391&_=1591060333393"
    val buscarDadosParada =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarDadosParada/%s/%s/retornoJSONPontosItinerario?callback=jQuery1102009776966545215582_1591276681096&_=1591276681098"
    val buscarPrevisoes =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarPrevisoes/%s/%s/retornoJSON?callback=jQuery110207661498114487502_1591225729780&_=1591225729784"
    val buscarItinerario =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarItinerario/%s/%s/retornoJSONItinerario?callback=jQuery110207694658158167387_1591225738309&_=1591225738314"
    val retornaSublinhasDaLinha =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/retornaSublinhasDaLinha/%s/%s/retornoSublinhasJSON?callback=jQuery110201796054377921883_1591193858182&_=1591193858184"
    val retornaQroDaLinha =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/retornaQroLinha/%s/%s/retornoJSON?callback=jQuery11020751041350514855_1591193871624&_=1591193871625"
    val retornaVeiculoMapa =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/retornaVeiculosMapa/%s/%s/retornoJSONVeiculos?callback=jQuery110208112383374162992_1591228081772&_=1591228081776"
    /**
     * After its two slots, buscarParadasProximas has a literal 0 segment that formatting leaves as
     * it is.
     */
    val buscarParadasProximas =
        "http://siumobile.teubilhete.com.br:6060/siumobile-ws-v01/rest/ws/buscarParadasProximas/%s/%s/0/retornoJSON?callback=jQuery1102043482652220561535_1592856110350&_=1592856110351"
}
