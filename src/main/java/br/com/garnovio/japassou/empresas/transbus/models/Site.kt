/*
 * Extends SiteBase with one fixed Url instance holding this company's endpoints.
 */
package br.com.garnovio.japassou.empresas.transbus.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {

    val url = Url()

}
