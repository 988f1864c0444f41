package br.com.garnovio.japassou.events

import br.com.garnovio.japassou.models.SharedData

/**
 * LocationActivity_LocationStopEvent
 *
 * Event to stop location services
 */
class LocationActivity_LocationStopEvent (var arg : SharedData,
                                          var reason : Int,
                                          var listener : () -> Unit = {})
