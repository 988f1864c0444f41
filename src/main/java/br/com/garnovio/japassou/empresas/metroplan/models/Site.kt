/*
 * Extends SiteBase and adds a Url bundle, which defaults to a new instance.
 */
package br.com.garnovio.japassou.empresas.metroplan.models

import br.com.garnovio.japassou.models.SiteBase

class Site(val url: Url = Url()) : SiteBase()
