/*
 * Holds one mutable database string, which stays empty until something assigns it.
 */
package br.com.garnovio.japassou.models

class Url {
    var database = ""
}
