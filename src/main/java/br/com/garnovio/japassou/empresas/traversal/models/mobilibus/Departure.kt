/*
 * Pairs a departure time with its trip id; tripHash is a String here, not an Int.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Departure(
    val tripId: Int,
    val time: String,
    val tripHash: String
)
