package br.com.garnovio.japassou.events

/**
 * FindActivity_LocationStopEvent
 *
 * Event class to stop location services from FindActivity
 */
class FindActivity_LocationStopEvent ()
