/*
 * Wraps the list of Service records under a single services field.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Services(
    val services: List<Service>
)
