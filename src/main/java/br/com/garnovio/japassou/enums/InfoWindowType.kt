/*
 * Integer codes that tell the two info window kinds apart.
 */
package br.com.garnovio.japassou.enums

class InfoWindowType {
    companion object {
        const val CAR = 0
        const val BUS_STOP = 1
    }
}
