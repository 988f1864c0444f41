/*
 * Gives this carrier's site the shared SiteBase page fetching plus its own address set.
 */
package br.com.garnovio.japassou.empresas.real.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
