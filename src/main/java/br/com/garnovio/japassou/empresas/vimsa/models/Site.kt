/*
 * Extends SiteBase with one fixed Url set per Site instance.
 */
package br.com.garnovio.japassou.empresas.vimsa.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
