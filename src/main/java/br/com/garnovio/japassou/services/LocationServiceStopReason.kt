/*
 * Holds integer codes, 0 to 4, naming why a location service stopped, as constants in a companion
 * object.
 */
package br.com.garnovio.japassou.services

class LocationServiceStopReason {
    companion object {
        const val NOT_IN_VEHICLE = 0
        const val TIMEOUT = 1
        const val NEGATIVATE = 2
        const val USER_REQUEST = 3
        const val NEGATIVATE_BY_ADMIN = 4
    }
}
