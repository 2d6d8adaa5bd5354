package com.taptap.sdk.initializer.api.option

/**
 * @param region 0 for mainland China, 1 for overseas
 * @param overrideBuiltInParameters whether event properties may replace the built-in ones
 */
data class TapTapSdkOptions(
    val clientId: String,
    val region: Int = 0,
    val autoIAPEventEnabled: Boolean = true,
    val overrideBuiltInParameters: Boolean = false
)
