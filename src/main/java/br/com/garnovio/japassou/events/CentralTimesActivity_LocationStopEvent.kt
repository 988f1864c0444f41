package br.com.garnovio.japassou.events

/**
 * CentralTimesActivity_LocationStopEvent
 *
 * Event class to stop location services from Times Central Activity
 */
class CentralTimesActivity_LocationStopEvent ()
