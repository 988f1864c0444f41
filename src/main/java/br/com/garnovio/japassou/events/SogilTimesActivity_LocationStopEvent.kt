package br.com.garnovio.japassou.events

/**
 * Carries no data, so receivers act on the event type alone.
 */
class SogilTimesActivity_LocationStopEvent {
    // Event to stop location services from SogilTimesActivity
}
