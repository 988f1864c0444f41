/*
 * Serializable bus stop record with a default for every field.
 */
package br.com.garnovio.japassou.models.backend

import kotlinx.serialization.Serializable

@Serializable
data class BusStop(
  var cod:     Int     = 0,
  var end:     String  = "",
  var sent:    String  = "",
  var siu:     String  = "",
  var temVeic: Boolean = false
) {
  /**
   * Declared in the body, so equals, hashCode, toString and copy ignore it.
   */
  var position:Int = -1
}
