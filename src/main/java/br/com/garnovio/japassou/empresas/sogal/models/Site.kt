/*
 * Extends SiteBase with a Url holder that is created along with each Site.
 */
package br.com.garnovio.japassou.empresas.sogal.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
