/*
 * Pairs the shared site base with Guaiba's URLs, defaulting to a new Url.
 */
package br.com.garnovio.japassou.empresas.guaiba.models

import br.com.garnovio.japassou.models.SiteBase

class Site(
        val url: Url = Url()
): SiteBase()
