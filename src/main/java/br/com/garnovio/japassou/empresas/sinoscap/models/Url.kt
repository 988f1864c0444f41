/*
 * Holds a fixed base address string exposed as main.
 */
package br.com.garnovio.japassou.empresas.sinoscap.models

internal class Url {
    val main = "https://busline.example/"
}
