/*
 * Extends SiteBase with a Url instance holding fixed web addresses.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

import br.com.garnovio.japassou.models.SiteBase

class Site: SiteBase() {
    val url = Url()
}
