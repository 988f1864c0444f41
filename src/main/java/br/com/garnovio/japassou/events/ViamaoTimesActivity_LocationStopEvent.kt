package br.com.garnovio.japassou.events

/**
 * ViamaoTimesActivity_LocationStopEvent
 *
 * Event to stop location services
 */
class ViamaoTimesActivity_LocationStopEvent ()
