/*
 * Serializable holder of a mutable Urls value, defaulting to a new Urls.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
class Api(
    var urls: Urls = Urls()
)
