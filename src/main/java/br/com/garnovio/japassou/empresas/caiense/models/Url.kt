/*
 * Holds the company's home page address as a single string property.
 */
package br.com.garnovio.japassou.empresas.caiense.models

class Url {
    val main = "https://www.caiense.com.br/"
}
