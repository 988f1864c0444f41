/*
 * Serializable record whose defaults let kotlinx.serialization decode it even when path, points or
 * variantID are absent from the input.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Track(
    var path: String = "",
    var points: MutableList<Point> = mutableListOf(),
    var variantID: String = "",
)
