package br.com.garnovio.japassou.events

/**
 * TranscalTimesActivity_LocationStopEvent
 *
 * Event class to stop location services from Times Transcal Activity
 */
class TranscalTimesActivity_LocationStopEvent ()
