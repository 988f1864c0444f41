/*
 * Serializable immutable pair of user and pass strings, both defaulting to empty.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
class Access(
    val user: String = "",
    val pass: String = ""
)
