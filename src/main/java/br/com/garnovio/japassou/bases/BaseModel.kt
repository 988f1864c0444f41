/*
 * A contract for models that carry a mutable result string.
 */
package br.com.garnovio.japassou.bases

interface BaseModel {
    var result: String
}
