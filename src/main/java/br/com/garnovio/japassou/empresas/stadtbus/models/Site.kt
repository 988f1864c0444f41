/*
 * Adds this company's Url set to the SiteBase helper that ContatoModel posts through.
 */
package br.com.garnovio.japassou.empresas.stadtbus.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {

    val url = Url()
}
