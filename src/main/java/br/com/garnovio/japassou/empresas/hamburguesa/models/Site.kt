/*
 * Gives a site model the hamburguesa endpoints through its url field.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.models

import br.com.garnovio.japassou.models.SiteBase

class Site: SiteBase(){

    val url = Url()
}
