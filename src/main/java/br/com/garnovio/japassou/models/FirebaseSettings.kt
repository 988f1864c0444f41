package br.com.garnovio.japassou.models

/**
 * Remote settings, read with Gson from ROOT_BASE/settings.json. Times are in the unit their
 * callers convert from (sec() or min()), distances in metres; the activity thresholds are ranges
 * of metres written "from-to".
 */
class FirebaseSettings {
    var sharedBy: Int = 0
    var timeLimitToShare: Int = 0
    var maxTimeToShare: Int = 0
    var trackingInterval: Int = 0
    var trackingAccuracy: Int = 0
    var timeToUpdate: Int = 0
    var findInterval: Int = 0
    var findSogil: Boolean = false
    var findSogilBeta: Boolean = false
    var adminID: String = ""
    var showRating: Boolean = false
    var showDonation: Boolean = false
    var notInVehicleThreshold: Int = 0
    var negativatesThreshold: Int = 0
    var addressUpdateThreshold: Int = 0
    var activityInterval: Int = 0
    var activityConfidence: Int = 0
    var activityFastThreshold: String = ""
    var activitySlowThreshold: String = ""
    var activityStopThreshold: String = ""
}
