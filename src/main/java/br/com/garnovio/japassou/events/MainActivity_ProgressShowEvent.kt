package br.com.garnovio.japassou.events

/**
 * MainActivity_ProgressShowEvent
 *
 * Event to show the progress indicator
 */
class MainActivity_ProgressShowEvent (var message: String = "")
