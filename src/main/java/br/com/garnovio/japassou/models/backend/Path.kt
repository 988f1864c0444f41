/*
 * Holds one numbered coordinate point; absent fields decode as zero.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Path(
    var id: Int = 0,
    var lat: Double = 0.0,
    var lng: Double = 0.0
)
