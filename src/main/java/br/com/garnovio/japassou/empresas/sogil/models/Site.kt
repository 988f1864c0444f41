/*
 * A SiteBase subclass that carries one Url, created at construction.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {

    val url: Url = Url()

}
