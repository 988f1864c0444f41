package br.com.garnovio.japassou.events

import br.com.garnovio.japassou.models.SharedData

/**
 * LocationActivity_LocationUpdateEvent
 *
 * Event to update location data
 */
class LocationActivity_LocationUpdateEvent (var arg : SharedData)
