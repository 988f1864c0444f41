// Stand-in for SmartLocation's LocationParams (see io/nlopez/smartlocation/SmartLocation.kt); the
// Builder's defaults are the library's BEST_EFFORT ones.
package io.nlopez.smartlocation.location.config

class LocationParams private constructor(val accuracy: LocationAccuracy, val distance: Float, val interval: Long) {
    class Builder {
        private var accuracy = LocationAccuracy.MEDIUM
        private var distance = 150f
        private var interval = 2500L

        fun setAccuracy(accuracy: LocationAccuracy) = apply { this.accuracy = accuracy }
        fun setDistance(distance: Float) = apply { this.distance = distance }
        fun setInterval(interval: Long) = apply { this.interval = interval }
        fun build() = LocationParams(accuracy, distance, interval)
    }
}
