/*
 * Holds the compliance settings for showing account switching and using age ranges, as a
 * serializable options object whose string form is its JSON encoding through TapJson.
 */
package com.taptap.sdk.compilance.option

import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable

@Serializable
class TapTapComplianceOptions(
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true
) : TapTapSdkBaseOptions {
    override fun toString(): String {
        val json = try {
            TapJson.json.encodeToString(serializer(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // A failed encode is logged, then checkNotNull throws IllegalStateException, so toString
        // never returns null.
        return checkNotNull(json)
    }
}
