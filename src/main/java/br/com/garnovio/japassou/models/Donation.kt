package br.com.garnovio.japassou.models

/**
 * Donation data read with Gson from ROOT_DONATION: the product ids and the encrypted billing key.
 */
class Donation {
    var products: List<String> = listOf()
    var key: String = ""
}
