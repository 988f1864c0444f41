/*
 * Site extends SiteBase with one read-only Url, created anew for each instance.
 */
package br.com.garnovio.japassou.models

class Site: SiteBase() {
    val url = Url()
}
