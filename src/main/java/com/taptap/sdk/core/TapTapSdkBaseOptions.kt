package com.taptap.sdk.core

/**
 * The options of one part, handed to TapTapSdk.init beside TapTapSdkOptions.
 */
interface TapTapSdkBaseOptions
