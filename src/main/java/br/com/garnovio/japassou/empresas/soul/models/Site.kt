/*
 * A SiteBase subclass that adds one fixed Url instance of site addresses.
 */
package br.com.garnovio.japassou.empresas.soul.models

import br.com.garnovio.japassou.models.SiteBase

class Site: SiteBase() {
    val url = Url()
}
