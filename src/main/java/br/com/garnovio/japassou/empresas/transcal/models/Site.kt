/*
 * Adds one Url instance, holding the endpoint templates, to SiteBase.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import br.com.garnovio.japassou.models.SiteBase

class Site : SiteBase() {
    val url = Url()
}
