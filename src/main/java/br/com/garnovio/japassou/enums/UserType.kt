/*
 * Integer user codes whose values match the same names in SharedByType.
 */
package br.com.garnovio.japassou.enums

/**
 * UserType
 *
 * User type
 */
class UserType {
    companion object {
        const val UNKNOWN = -1
        const val PASSENGER = 1
        const val DRIVER = 4
    }
}
