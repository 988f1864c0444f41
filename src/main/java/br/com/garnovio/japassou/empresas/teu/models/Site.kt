/*
 * Extends SiteBase, adding one Url instance created as each Site is constructed.
 */
package br.com.garnovio.japassou.empresas.teu.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()

}
