package br.com.garnovio.japassou.events

/**
 * GuaibaTimesActivity_LocationStopEvent
 *
 * Event class to stop location services from GuaibaTimesActivity
 */
class GuaibaTimesActivity_LocationStopEvent ()
