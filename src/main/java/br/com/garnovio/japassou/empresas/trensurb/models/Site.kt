/*
 * A SiteBase subclass that groups two web addresses, a normal page and an app endpoint, under a
 * single Url instance.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

import br.com.garnovio.japassou.models.SiteBase

@Suppress("unused")
class Site : SiteBase() {

    inner class Url {
        val normal = "https://www.trensurb.gs.gov.br/index.php/horarios-e-tarifas/horarios-e-malha-de-circulacao-dos-trens"
        val app = "https://www.trensurb.gs.gov.br/applite/informacao_tronco_teste.php"
    }

    val url = Url()

}
