/*
 * Maps the user's anti-addiction config: a local holiday time-range policy with allow and reject
 * texts, and the server policy from which TapComplianceInternal reads the heartbeat interval.
 * Every field is optional and null by default.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserAntiConfig(val local: LocalConfig? = null) {
    /**
     * Because it is declared in the class body, it is still serialized but is left out of the
     * constructor, equals and copy.
     */
    @SerialName("anti_addiction")
    internal val antiAddiction: AntiPolicy? = null
}

@Serializable
data class LocalConfig(@SerialName("time_range") val timeRange: TimeRangeConfig? = null)

/**
 * The local time-range policy: minors may play on holidays ("yyyy-MM-dd") between timeStart and
 * timeEnd ("HH:mm").
 */
@Serializable
data class TimeRangeConfig(
    val holidays: List<String>? = null,
    @SerialName("time_start")
    val timeStart: String? = null,
    @SerialName("time_end")
    val timeEnd: String? = null,
    val text: TimeRangeText? = null
)

@Serializable
data class TimeRangeText(val allow: TipsDesc? = null, val reject: TipsDesc? = null)

@Serializable
data class TipsDesc(val title: String? = null, val description: String? = null)
