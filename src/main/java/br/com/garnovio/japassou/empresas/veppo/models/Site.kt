/*
 * Extends SiteBase with a Url holding this site's endpoint addresses.
 */
package br.com.garnovio.japassou.empresas.veppo.models

import br.com.garnovio.japassou.models.SiteBase

class Site:SiteBase() {
	val url = Url()
}
