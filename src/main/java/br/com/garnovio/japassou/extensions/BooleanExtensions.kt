/*
 * Returns ifOption when the receiver is true and elseOption otherwise, like a ternary.
 */
package br.com.garnovio.japassou.extensions

fun <T>Boolean.iif(ifOption: T, elseOption: T): T =
    if (this) ifOption else elseOption
