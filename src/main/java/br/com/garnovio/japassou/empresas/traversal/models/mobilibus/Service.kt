/*
 * Immutable route record grouping a route's names and description with its directions.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Service(
    val routeShortName: String,
    val directions: List<Direction>,
    val serviceName: String,
    val routeDesc: String,
    val routeLongName: String
)
