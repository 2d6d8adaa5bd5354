/*
 * Checks used around event logging: strip properties an event cannot carry, refuse calls on the
 * main thread, and refuse invalid event names. The two assert methods throw TapSdkException.
 */
package com.taptap.sdk.db.event.utils

import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import org.json.JSONArray
import org.json.JSONObject

internal object TapCoreKit {
    /**
     * One leading letter plus up to 255 more characters allows 1 to 256 in total. "level_up"
     * matches; "2level" and an empty name do not.
     */
    private val EVENT_NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,255}")

    /**
     * Drops the entries that an event can't carry: an empty key, or a value that is not a string,
     * number, boolean, JSONObject or JSONArray. Each drop is logged with [message].
     */
    fun filterProperties(message: String, properties: JSONObject?) {
        val keys = properties?.keys() ?: return
        while (keys.hasNext()) {
            val key = keys.next()
            // A stored JSONObject.NULL is none of the allowed types, so it is dropped.
            val value = properties.opt(key)
            val valid = key.isNotEmpty() && (value is String || value is Number || value is Boolean ||
                    value is JSONObject || value is JSONArray)
            if (!valid) {
                TapLogger.loge("TapCoreKit", "$message: property[$key] = $value dropped")
                // Removing through the iterator deletes the entry from properties itself. Calling
                // properties.remove during the loop could make the iteration fail.
                keys.remove()
            }
        }
    }

    fun assertIsNotMainThread() {
        // A thread without a looper has a null myLooper and passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw TapSdkException("This must not run on the main thread")
        }
    }

    /**
     * A name starts with a letter, goes on with letters, digits or underscores, and has at most
     * 256 characters.
     */
    fun assertEventName(name: String?) {
        if (name == null || !EVENT_NAME.matches(name)) {
            throw TapSdkException("Invalid event name [$name]")
        }
    }
}
