/*
 * Serializable data class pairing a string value with a Long expiresAt, defaults zero.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
data class CacheBase(
    var expiresAt: Long = 0,
    var value: String = ""
)
