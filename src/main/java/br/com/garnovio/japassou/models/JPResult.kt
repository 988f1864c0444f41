/*
 * Pairs an integer type code with a message text, both mutable after creation.
 */
package br.com.garnovio.japassou.models

class JPResult(
    var type : Int = 0,
    var message: String = ""
)
