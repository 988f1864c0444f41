/*
 * Site settings for this company, exposing its addresses through url.
 */
package br.com.garnovio.japassou.empresas.leopoldense.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url: Url = Url()
}
