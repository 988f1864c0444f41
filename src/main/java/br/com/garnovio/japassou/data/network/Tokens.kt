/*
 * Token pair parsed from refresh responses and persisted by TokenManager.
 */
package br.com.garnovio.japassou.data.network

import kotlinx.serialization.Serializable

@Serializable
class Tokens(
    var accessToken: String = "",
    var refreshToken: String = "",
)
