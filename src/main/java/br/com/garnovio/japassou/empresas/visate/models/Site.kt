/*
 * Extends SiteBase with one Url instance holding fixed web address strings.
 */
package br.com.garnovio.japassou.empresas.visate.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
