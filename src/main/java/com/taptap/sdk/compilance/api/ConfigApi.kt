/*
 * Fetches the signed-in user's anti-addiction config from the compliance server and delivers it to
 * a callback on the main thread. The request is built inside TapComplianceApi's scope and awaited
 * as a suspending call. On success the result is cached in settings and stored on UserModel before
 * the callback runs.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.internal.TapComplianceApi
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import kotlinx.serialization.json.Json

object ConfigApi {
    suspend fun fetchUserAntiConfig(
        callback: TapTapCallback<UserAntiConfig>
    ) {
        // Only "***" is logged when a token exists, and null when there is no current user.
        logInfo("fetchUserAntiConfig: token=${UserModel.getCurrentUser()?.accessToken?.let { "***" }}")
        TapComplianceApi.apply {
            val query = mutableMapOf("platform" to "android")
            val request = netApi.get("/anti-addiction/v1/get-config-by-token")
            query.forEach { request.addQuery(it.key, it.value) }
            // The test_mode=1 query is added only in the test environment.
            if (TapComplianceInternal.isTestEnvironment()) {
                request.addQuery("test_mode", "1")
            }
            // With no current user the header is still sent, with an empty value.
            val param = request.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.getCurrentUser()?.accessToken ?: ""
            )
            val call = TapHttpCall(
                param,
                TapHttpParser.SdkDefaultParser<UserAntiConfig> {
                    Json.decodeFromJsonElement(UserAntiConfig.serializer(), it)
                },
                TapHttpRetry.SdkDefault(param.backoffHandler)
            )
            call.enqueueResult()
                .onSuccess {
                    // Caching and the model update finish before the main-thread dispatch, so the
                    // callback sees the updated state.
                    TapComplianceSettings.cacheUserAntiConfig(it)
                    UserModel.updateUserAntiConfig(it)
                    dispatchMain {
                        notifySuccess(callback, it)
                    }
                }
                .onFailure {
                    // On failure neither the cache nor the model is touched.
                    dispatchMain {
                        notifyFailure(it, callback)
                    }
                }
        }
    }
}
