package br.com.garnovio.japassou.events

/**
 * MainActivity_ToastyShowEvent
 *
 * Event to show Toasty notifications
 */
class MainActivity_ToastyShowEvent (
    var type: String = "s",
    var message: String,
    var length: Int = 1
)
