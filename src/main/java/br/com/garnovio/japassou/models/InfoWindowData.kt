/*
 * Mutable holder with no behavior: text fields default to empty strings, and numbers, including
 * current and previous coordinates, default to zero.
 */
package br.com.garnovio.japassou.models

class InfoWindowData(
    var empresa: String = "",
    var servico: String = "",
    var sentido: String = "",
    var linha: String = "",
    var hora: String = "",
    var endereco: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var previousLat: Double = 0.0,
    var previousLng: Double = 0.0,
    var type: Int = 0,
    var velocity: Double = 0.0,
    var distance: Double = 0.0,
    var ultimaAtualizacao: String = ""
)
