// Stand-in for Blorm's br.com.bloder.blormlib.validation.Action: what the form runs when every check passes.
package br.com.bloder.blormlib.validation

fun interface Action {
    fun call()
}
