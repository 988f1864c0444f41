/*
 * Mutable stop record whose every field has a default, so it can be built with no arguments.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

data class Stop(
        var id: Int = 0,
        var lat: Double = 0.0,
        var lng: Double = 0.0,
        var description: String = "",
        var street: String = "",
        var distance: Double = 0.0,
        var time: String = "",
        var timeUpto: Int = 0
)
