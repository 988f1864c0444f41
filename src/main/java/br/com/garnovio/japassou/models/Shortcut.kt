/*
 * Open serializable record in which every field defaults to an empty string or false.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
open class Shortcut(var description: String = String(), var company: String = String(), var filter: String = String(), var favorite: Boolean = false)
