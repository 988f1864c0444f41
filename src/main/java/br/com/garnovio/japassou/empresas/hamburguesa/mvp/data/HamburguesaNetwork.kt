/*
 * Declares a suspending fetch of the lines payload, returned as a string.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp.data

interface HamburguesaNetwork {

    suspend fun fetchLines(): String
}
