package br.com.garnovio.japassou.events

/**
 * SoulTimesActivity_LocationStopEvent
 *
 * Event class to stop location services from Times Soul Activity
 */
class SoulTimesActivity_LocationStopEvent ()
