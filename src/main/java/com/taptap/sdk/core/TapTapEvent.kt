/*
 * Passes the game's event calls to TapEventLogger: track events, device and user property events,
 * the user id, common and dynamic properties, automatic events and flush. Every call here passes
 * false as the third argument of logEventInner. The purchase and play-duration trackers pass true.
 */
package com.taptap.sdk.core

import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import org.json.JSONObject

/**
 * The game's calls for event logging; TapTapSdk.init must run first.
 */
object TapTapEvent {

    /** Properties computed anew for each track event. */
    interface TapEventDynamicProperties {
        val dynamicProperties: JSONObject?
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, properties: JSONObject? = null) =
        TapEventLogger.logEventInner(TapEventType.TRACK, name, false, properties)

    @JvmStatic
    fun deviceInitialize(properties: JSONObject?) =
        TapEventLogger.logEventInner(TapEventType.DEVICE_INITIALISE, null, false, properties)

    @JvmStatic
    fun deviceUpdate(properties: JSONObject?) =
        TapEventLogger.logEventInner(TapEventType.DEVICE_UPDATE, null, false, properties)

    @JvmStatic
    fun deviceAdd(properties: JSONObject?) =
        TapEventLogger.logEventInner(TapEventType.DEVICE_ADD, null, false, properties)

    @JvmStatic
    fun userInitialize(properties: JSONObject?) {
        // validateUserId runs before logEventInner and is passed this method's name. Anything it
        // throws leaves the event unlogged; the same holds for userUpdate and userAdd.
        TapEventLogger.validateUserId("userInitialize")
        TapEventLogger.logEventInner(TapEventType.USER_INITIALISE, null, false, properties)
    }

    @JvmStatic
    fun userUpdate(properties: JSONObject?) {
        TapEventLogger.validateUserId("userUpdate")
        TapEventLogger.logEventInner(TapEventType.USER_UPDATE, null, false, properties)
    }

    @JvmStatic
    fun userAdd(properties: JSONObject?) {
        TapEventLogger.validateUserId("userAdd")
        TapEventLogger.logEventInner(TapEventType.USER_ADD, null, false, properties)
    }

    @JvmStatic
    fun setUserId(userId: String) = TapEventLogger.setUserId(userId)

    @JvmStatic
    fun clearUser() = TapEventLogger.clearUser()

    @JvmStatic
    fun addCommonProperty(key: String, value: Any) = TapEventLogger.addCommonProperty(key, value)

    @JvmStatic
    fun addCommonProperties(properties: JSONObject?) = TapEventLogger.addCommonProperties(properties)

    /**
     * The spread operator passes the keys on as a vararg, so calling with no keys passes an empty
     * array.
     */
    @JvmStatic
    fun clearCommonProperties(vararg keys: String) = TapEventLogger.clearCommonProperties(*keys)

    @JvmStatic
    fun clearAllCommonProperties() = TapEventLogger.clearAllCommonProperties()

    @JvmStatic
    fun registerDynamicProperties(properties: TapEventDynamicProperties?) =
        TapEventLogger.registerDynamicProperties(properties)

    @JvmStatic
    fun setAutoEventEnable(enable: Boolean) = TapEventLogger.setAutoEventEnable(enable)

    @JvmStatic
    fun flush() = TapEventLogger.flush()
}
