/*
 * JSONObject helpers for building event properties: put a value, merge another object, and get or
 * create a nested object.
 */
package com.taptap.sdk.db.event.utils

import org.json.JSONObject

/** Puts [value]; null removes the key. */
internal fun JSONObject.putProperty(key: String, value: Any?): JSONObject = put(key, value)

/** Copies each entry of [properties]; an existing key is replaced only when [override] is true. */
internal fun JSONObject.putProperties(properties: JSONObject?, override: Boolean = true) {
    // Null properties add nothing. With override false existing keys win, so merging {a:2,b:3}
    // into {a:1} gives {a:1,b:3}.
    properties?.keys()?.forEach { key ->
        if (override || !has(key)) put(key, properties.get(key))
    }
}

/** The JSONObject under [key], put there first when missing. */
internal fun JSONObject.obtainJSONObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }
