package br.com.garnovio.japassou.events

/**
 * CmtTimesActivity_LocationStopEvent
 *
 * Event for C.M.T. Times
 */
class CmtTimesActivity_LocationStopEvent ()
