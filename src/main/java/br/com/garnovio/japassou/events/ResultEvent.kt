package br.com.garnovio.japassou.events

/**
 * ResultEvent
 *
 * Event class to handle data postback
 */
class ResultEvent() {
    /**
     * Both fields are untyped and start null, so receivers must null-check and cast.
     */
    var obj1 : Any? = null
    var obj2 : Any? = null
}
