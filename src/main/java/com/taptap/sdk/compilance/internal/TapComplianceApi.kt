/*
 * Holds what the compliance code shares: a coroutine scope, the network entry point, logging under
 * one tag, and helpers that deliver results to callbacks that may be null.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapNetApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

private const val TAG = "TapComplianceLog"

/**
 * SupervisorJob keeps one failed child coroutine from cancelling the other coroutines in this
 * scope.
 */
internal val complianceScope = CoroutineScope(SupervisorJob())

internal val netApi = TapNetApi

internal fun logInfo(msg: String) = TapLogger.logi(TAG, msg)

internal fun logError(msg: String?, throwable: Throwable?) = TapLogger.loge(TAG, msg, throwable)

internal object TapComplianceApi {
    fun <T> notifySuccess(callback: TapTapCallback<T>?, value: T) {
        callback?.onSuccess(value)
    }

    fun <T> notifyFailure(throwable: Throwable, callback: TapTapCallback<T>?) {
        // A TapTapException is passed on unchanged. Any other throwable is wrapped with code -1,
        // its message and itself as the cause.
        callback?.onFail(throwable as? TapTapException ?: TapTapException(-1, throwable.message, throwable))
    }
}
