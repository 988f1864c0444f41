/*
 * Extends the site base model with a Url holding the main address.
 */
package br.com.garnovio.japassou.empresas.sinoscap.models

import br.com.garnovio.japassou.models.SiteBase

internal class Site : SiteBase() {
    val url = Url()
}
