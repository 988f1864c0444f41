/*
 * Mutable message record whose fields all have defaults, so it can be built with no arguments.
 */
package br.com.garnovio.japassou.models

class Message(
    var company: String = "",
    var published: Boolean = false,
    var id: String = "0",
    var text: String = "",
    var title: String = "",
    var expires: String = ""
)
