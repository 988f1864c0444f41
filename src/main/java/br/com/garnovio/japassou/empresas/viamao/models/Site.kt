/*
 * Extends SiteBase with a Url instance giving this company's web addresses.
 */
package br.com.garnovio.japassou.empresas.viamao.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url =  Url()
}
