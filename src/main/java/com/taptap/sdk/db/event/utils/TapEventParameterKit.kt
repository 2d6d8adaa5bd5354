/*
 * Gathers the device, screen, locale and app facts that go into a track-event JSON object, writing
 * each through putProperty into the object the caller passes in.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject

internal object TapEventParameterKit {
    /** Puts the device and app facts that every track event carries. */
    fun fillingGeneralParameter(context: Context, json: JSONObject) {
        val metrics = context.resources.displayMetrics
        json.putProperty("os", "Android")
        json.putProperty("system_version", Build.VERSION.RELEASE)
        json.putProperty("device_model", Build.MODEL)
        json.putProperty("device_brand", Build.BRAND)
        json.putProperty("width", metrics.widthPixels)
        json.putProperty("height", metrics.heightPixels)
        json.putProperty("lang_system", Locale.getDefault().toLanguageTag())
        json.putProperty("app_package_name", context.packageName)
        // getPackageInfo throws when the package is not found, and runCatching turns that into a
        // null version so the rest of the fill still happens.
        json.putProperty("app_version", runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull())
        json.putProperty("sdk_version", "4.5.0")
    }
}
