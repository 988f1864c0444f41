/*
 * Describes one location, with coordinates kept as text, for kotlinx.serialization; the defaults
 * let absent fields decode as empty strings.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    var htmlFullName: String = "",
    var htmlName: String = "",
    var lat: String = "",
    var linkName: String = "",
    var lng: String = "",
    var state:String = "",
    var type: String = ""
)
