/*
 * Awaits a Deferred; any Exception is printed and turned into null instead of thrown.
 */
package br.com.garnovio.japassou.extensions

import kotlinx.coroutines.Deferred

suspend fun <T> Deferred<T>.awaitSafe(): T?{
    return try {
        await()
    } catch (exc: Exception){
        exc.printStackTrace()
        null
    }
}
