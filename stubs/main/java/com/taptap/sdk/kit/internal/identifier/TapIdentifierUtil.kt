/*
 * Stand-in for the SDK kit's identifiers (outside code). The device id is made once and kept;
 * there is no GID service, and the device and ad identifier providers have none to give.
 */
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings
import com.taptap.sdk.login.TapTapLogin
import java.util.UUID

object TapIdentifierUtil {
    class AdvertisingId(val androidAdvertiserIdValue: String?)

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getOpenId(): String? = TapTapLogin.getCurrentAccount()?.openId

    fun queryGID(): String? = null

    fun queryOAID(callback: (String?) -> Unit) = callback(getOAID())

    fun getOAID(): String? = null

    fun queryGAID(callback: (AdvertisingId?) -> Unit) = callback(getGAID())

    fun getGAID(): AdvertisingId? = null
}
