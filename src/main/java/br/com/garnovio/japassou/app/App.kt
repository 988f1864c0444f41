/*
 * Holds the JPApplication instance set by init and returned by invoke().
 */
package br.com.garnovio.japassou.app

object App {

    lateinit var instance: JPApplication

    fun init(app: JPApplication) {
        instance = app
    }

    operator fun invoke(): JPApplication {
        return instance
    }

}
