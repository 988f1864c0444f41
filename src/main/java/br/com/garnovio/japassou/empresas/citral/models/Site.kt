/*
 * Bundles a Url with the shared SiteBase, using a fresh Url unless one is passed.
 */
package br.com.garnovio.japassou.empresas.citral.models

import br.com.garnovio.japassou.models.SiteBase

class Site(val url: Url = Url()) : SiteBase()
