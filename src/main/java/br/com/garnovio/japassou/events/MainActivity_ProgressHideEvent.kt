package br.com.garnovio.japassou.events

/**
 * MainActivity_ProgressHideEvent
 *
 * Event to hide the progress indicator; message names who asked
 */
class MainActivity_ProgressHideEvent (var message: String = "")
