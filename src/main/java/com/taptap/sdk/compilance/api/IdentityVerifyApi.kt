/*
 * Wraps two anti-addiction endpoints: a play-log post that returns the time left, and a token
 * exchange that returns the verify state. Both build a JSON body and send it through TapNetApi
 * with the SDK's default parser and retry. The result is decoded with the given serializer, and
 * the Result goes to TapComplianceApi, which turns any failure into a TapTapException. checkPlay
 * blocks its calling thread until the call finishes. getTokenWithTapToken hands its work to
 * runAsync and calls back on the main thread.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceApi
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object IdentityVerifyApi {

    /**
     * Posts a play log and gets the time left with its tips. Synchronous: the callback runs on the
     * calling thread before this returns, and what it throws reaches the caller.
     */
    fun checkPlay(callback: TapTapCallback<CheckPlayResult>) {
        // The timestamp is in whole seconds, truncated by integer division; for example, 12 345
        // 678 ms is sent as 12 345.
        val body = buildJsonObject { put("timestamp", TapTime.currentTimeInMillis / 1000) }
        val param = netApi.post("/anti-addiction/v1/play-log", body.toString())
            .addHeader("X-TAP-Anti-Addiction-Token", UserModel.getCurrentUser()?.accessToken ?: "")
        // runBlocking waits for the whole call, retries included, before either callback branch
        // runs.
        runBlocking { call(param, CheckPlayResult.serializer()) }
            .onSuccess { TapComplianceApi.notifySuccess(callback, it) }
            .onFailure { TapComplianceApi.notifyFailure(it, callback) }
    }

    /**
     * Exchanges the signed-in account's token for the user's verify state; calls back on the main
     * thread.
     */
    fun getTokenWithTapToken(accessToken: AccessToken, callback: TapTapCallback<IdentityVerifyState>) {
        // The request runs inside runAsync; only the callback is moved to the main thread, through
        // dispatchMain.
        runAsync {
            val body = buildJsonObject {
                put("kid", accessToken.kid)
                // Only the kid and mac_key of the signed-in account's token are sent.
                put("mac_key", accessToken.macKey)
            }
            val result = call(netApi.post("/anti-addiction/v1/tap-token", body.toString()), IdentityVerifyState.serializer())
            dispatchMain {
                result.onSuccess { TapComplianceApi.notifySuccess(callback, it) }
                    .onFailure { TapComplianceApi.notifyFailure(it, callback) }
            }
        }
    }

    /**
     * This helper is shared by both endpoints. The parser lambda decodes the JSON element it is
     * handed with serializer, and retries use the request's own backoff handler. The outcome comes
     * back as a Result, so callers branch with onSuccess and onFailure.
     */
    private suspend fun <T> call(param: TapHttpRequest, serializer: KSerializer<T>): Result<T> =
        TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser { TapJson.json.decodeFromJsonElement(serializer, it) },
            TapHttpRetry.SdkDefault(param.backoffHandler)
        ).enqueueResult()
}
