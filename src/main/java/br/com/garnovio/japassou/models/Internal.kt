/*
 * Bundles shared data, shortcuts and flags into one kotlinx-serializable state object.
 */
package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Suppress("EXPERIMENTAL_API_USAGE")
@Serializable 
class Internal(
    var sharedData: SharedData = SharedData(),
    var foundData: SharedData = SharedData(),
    var shares: MutableMap<String, Boolean> = mutableMapOf(),
    var search: Shortcut? = null,
    var alarm: Shortcut? = null,
    var fromNotification: Boolean = false,
    var isSharing: Boolean = false,
    var previousActivity: String = "",
    var sharedID: String = "",
    var alarmTriggered: Boolean = false,
    var fromShortcut: Boolean = false
)
