// Stand-in for SmartLocation's LocationAccuracy (see io/nlopez/smartlocation/SmartLocation.kt).
package io.nlopez.smartlocation.location.config

enum class LocationAccuracy { HIGH, MEDIUM, LOW }
