/*
 * Starts every part of the SDK from one call, in a fixed order: the shared kit first with the
 * given context, then event logging on the application context, then compliance, and last the
 * moment part's client id, region and platform.
 */
package com.taptap.sdk.initializer.api

import android.content.Context
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.moment.TapMomentInternal
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform

object TapTapSdk {

    /**
     * Starts every part: event logging, compliance (with the TapTapComplianceOptions among
     * [options]) and moment.
     */
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: TapTapSdkBaseOptions) {
        TapTapKit.init(context)
        TapEventLogger.initialize(context.applicationContext, sdkOptions)
        // Only the first TapTapComplianceOptions among the varargs is used, and with none of them
        // compliance gets null.
        TapComplianceInternal.init(options.filterIsInstance<TapTapComplianceOptions>().firstOrNull())
        TapMomentInternal.init(sdkOptions.clientId, sdkOptions.region)
        TapTapMomentPlatform.init(context)
    }
}
