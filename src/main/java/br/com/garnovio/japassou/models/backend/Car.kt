/*
 * Serializable car record holding an id and a placa, both defaulting to empty strings.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class Car(
  var id:    String = "",
  var placa: String = ""
)
