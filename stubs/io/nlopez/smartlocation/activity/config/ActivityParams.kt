// Stand-in for SmartLocation's ActivityParams (see io/nlopez/smartlocation/SmartLocation.kt).
package io.nlopez.smartlocation.activity.config

class ActivityParams private constructor(val interval: Long) {
    class Builder {
        private var interval = 500L

        fun setInterval(interval: Long) = apply { this.interval = interval }
        fun build() = ActivityParams(interval)
    }
}
