/*
 * Runs a TapTap-account authorization for identity verification. It shows a loading indicator,
 * gets a TapTap identity token, then sends that token to obtain a verification state. The caller's
 * callback is then sent to success, under-review or manual real-name entry. The loading shown at
 * the start is dismissed by whichever shown branch ends the flow, and failures fall back to manual
 * entry.
 */
package com.taptap.sdk.compilance.api

import android.app.Activity
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken

object TapAuthorizationApi {

    fun checkAuthorizationFromTapTap(
        activity: Activity,
        callback: TapAuthorizationCallback
    ) {
        // runCatching only catches exceptions thrown while starting the flow; later errors arrive
        // through onFail instead.
        runCatching {
            ComplianceUIHelper.showLoading(activity)
            TapLoginModel.getTapIdentifyToken(activity, object : TapTapCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) {
                    // Loading stays visible here, and uploadTapAuthorizationInfo dismisses it once
                    // verification replies.
                    uploadTapAuthorizationInfo(result, callback)
                }

                override fun onCancel() {
                    ComplianceUIHelper.dismissLoading()
                    ComplianceUIHelper.showToast(activity, "授权取消")
                    callback.onCancel()
                }

                override fun onFail(exception: TapTapException) {
                    ComplianceUIHelper.dismissLoading()
                    ComplianceUIHelper.showToast(activity, "授权失败")
                    // 失败了直接降级
                    callback.goToRealNameManual()
                }
            })
        }.onFailure {
            it.printStackTrace()
            // A synchronous failure also falls back to manual real-name entry.
            callback.goToRealNameManual()
        }

    }

    private fun uploadTapAuthorizationInfo(
        accessToken: AccessToken,
        callback: TapAuthorizationCallback
    ) {
        IdentityVerifyApi.getTokenWithTapToken(
            accessToken,
            object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    ComplianceUIHelper.dismissLoading()
                    // Only "pass" counts as verified and carries the result; for example "fail" or
                    // any unrecognised value reaches goToRealNameManual.
                    when (result.verifyState) {
                        "pass" -> callback.onSuccess(result)
                        "waiting" -> callback.goToUnderReview()
                        else -> callback.goToRealNameManual()
                    }
                }

                override fun onFail(exception: TapTapException) {
                    // The error is logged here, while the user sees no toast on this path.
                    logError(exception.message, exception)
                    // 失败了直接降级
                    ComplianceUIHelper.dismissLoading()
                    callback.goToRealNameManual()
                }
            })
    }
}
