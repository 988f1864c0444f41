/*
 * Mutable product record with defaults for every field, including price 0.0 and purchased false.
 */
package br.com.garnovio.japassou.models

class Product(
    var sku: String = "",
    var title: String = "",
    var type: String = "",
    var price: Double = 0.0,
    var description: String = "",
    var purchased: Boolean = false
)
