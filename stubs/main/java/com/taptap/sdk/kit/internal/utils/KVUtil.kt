/*
 * Stand-in for the SDK kit's key-value store (outside code): SharedPreferences of the application
 * context, one file per fileName.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private const val DEFAULT_FILE = "tap_kit_kv"

    private fun prefs(fileName: String): SharedPreferences =
        TapTapKit.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun putString(key: String, value: String?, fileName: String = DEFAULT_FILE) {
        prefs(fileName).edit().putString(key, value).apply()
    }

    fun getString(key: String, default: String? = null, fileName: String = DEFAULT_FILE): String? =
        prefs(fileName).getString(key, default)

    fun putInt(key: String, value: Int, fileName: String = DEFAULT_FILE) {
        prefs(fileName).edit().putInt(key, value).apply()
    }

    fun getInt(key: String, default: Int, fileName: String = DEFAULT_FILE): Int =
        prefs(fileName).getInt(key, default)
}
