/*
 * Extends SiteBase with one Url instance exposing this company's addresses.
 */
package br.com.garnovio.japassou.empresas.feitoria.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
