/*
 * Abstracts one suspending call that returns the lines payload as a string.
 */
package br.com.garnovio.japassou.empresas.sinoscap.mvp.data

interface SinoscapNetwork {
    suspend fun fetchLines(): String
}
