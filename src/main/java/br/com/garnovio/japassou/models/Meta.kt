/*
 * Mutable record of expected and current doubles and an integer expiresAt, all with defaults.
 */
package br.com.garnovio.japassou.models

class Meta(
    var expected: Double = 0.0,
    var current: Double = 0.0,
    var expiresAt : Int = 1
)
