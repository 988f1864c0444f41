/*
 * Integer result codes; SUCCESS is -1, which keeps it apart from the other codes, 0 through 6.
 */
package br.com.garnovio.japassou.enums

class ResultType {
    companion object {
        const val ERROR = 0
        const val WARNING = 1
        const val INFORMATION = 2
        const val EXCEPTION = 3
        const val NO_RESPONSE = 4
        const val NO_CONNECTION = 5
        const val RECAPTCHA = 6
        const val SUCCESS = -1
    }
}
