/*
 * Stand-in for the SDK kit's logger (outside code): writes to android.util.Log.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    fun logd(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: throwable?.message ?: "", throwable)
    }

    fun loge(tag: String, e: Throwable) {
        loge(tag, throwable = e)
    }
}
