/*
 * Holds a station's name, coordinates and page address; every field defaults to empty or zero.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

@Suppress("unused")
data class Station(
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val url: String = ""
)
