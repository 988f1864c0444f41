/*
 * Serializable stop record holding points and a variant ID, both empty when absent from input.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Stop (
    var points: List<Point> = arrayListOf(),
    var variantID: String = ""
)
