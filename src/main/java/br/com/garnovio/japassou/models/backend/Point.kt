/*
 * A serializable point record with coordinates, position and text fields.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields.
 */
@Serializable
data class Point(
    var id: Int = 0,
    var direction: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var position: Int = 0,
    var text: String = "",
    var value: String = ""
)
