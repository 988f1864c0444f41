/*
 * Maps each service kind to the one-letter code string held in value.
 */
package br.com.garnovio.japassou.empresas.sogil.models

enum class SogilType(val value: String) {
    INTERMUNICIPAL("I"),
    MUNICIPAL("M")
}
