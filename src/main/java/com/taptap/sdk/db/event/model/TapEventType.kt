/*
 * Maps each event kind to the type string it is logged under.
 */
package com.taptap.sdk.db.event.model

internal enum class TapEventType(val type: String) {
    TRACK("track"),
    DEVICE_INITIALISE("device_initialise"),
    DEVICE_UPDATE("device_update"),
    DEVICE_ADD("device_add"),
    USER_INITIALISE("user_initialise"),
    USER_UPDATE("user_update"),
    USER_ADD("user_add")
}
