package br.com.garnovio.japassou.events

/**
 * VicasaTimesActivity_LocationStopEvent
 *
 * Event class to stop location services from Vicasa
 */
class VicasaTimesActivity_LocationStopEvent ()
