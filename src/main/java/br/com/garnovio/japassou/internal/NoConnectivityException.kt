/*
 * IOException subtype with no message, for signalling a missing connection.
 */
package br.com.garnovio.japassou.internal

import java.io.IOException

class NoConnectivityException: IOException() {
}
