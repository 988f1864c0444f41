package br.com.garnovio.japassou.empresas.sogil.models

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App

/**
 * The hosts are settings (string resources): the company's website and its vehicle information
 * service (WIS). The templates with %s are filled by String.format: wisBS takes the variant,
 * wisOP the car and the date, env the plate.
 */
class Url {
    private val site = App().getString(R.string.sogil_site_host)
    private val wis = App().getString(R.string.sogil_wis_host)

    val main = "https://$site/"
    val sacSend = "https://$site/sac/enviar.php"
    val wisBS = "https://$wis/paradas/%s"
    val wisOP = "https://$wis/posicao/%s?data=%s"
    val wisJO = "https://$wis/jornada"
    /**
     * SOAP envelope posted to wisJO; the reply holds the Linha, HoraIni, HoraFim and Sentido of
     * the plate's journey.
     */
    val env = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body><ConsultaJornada><Placa>%s</Placa></ConsultaJornada></soap:Body>" +
            "</soap:Envelope>"
}
