/*
 * Immutable trip template pairing a sequence number with street names and trip identifiers.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Template(
        val sequence: Int,
        val streets: List<String>,
        val description: String,
        val tripName: String,
        val tripId: Int,
        val tripHash: String
)
