/*
 * Groups a named trip's departures under a direction; all three fields are required, having no
 * defaults.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Direction(
    val tripName: String,
    val departures: List<Departure>,
    val direction: String
)
