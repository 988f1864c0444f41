/*
 * Integer sharer codes; QRCODE_PASSENGER (3) equals PASSENGER (1) plus QRCODE (2).
 */
package br.com.garnovio.japassou.enums

class SharedByType {
    companion object {
        const val UNKNOWN = -1
        const val PASSENGER = 1
        const val QRCODE = 2
        const val QRCODE_PASSENGER = 3
        const val DRIVER = 4
    }
}
