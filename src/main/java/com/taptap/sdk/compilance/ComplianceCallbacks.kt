/*
 * Declares the callback interfaces that link the compliance flow, its dialogs and its timing
 * monitor. These are the game's receiver of numbered messages, the reminder dialog's two buttons,
 * the authorization outcomes and the monitor steps. TapComplianceInternal implements the
 * authorization and reminder callbacks as anonymous objects and turns their outcomes into codes
 * for TapTapComplianceCallback.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback

/**
 * The game's receiver of compliance messages; the codes are listed in the README.
 */
fun interface TapTapComplianceCallback {
    /**
     * extra is null for codes sent without details, such as 500, 1000, 1001 and 9002. Code 9003
     * carries from_taptap and 1200 carries description.
     */
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

/**
 * Button actions of HealthReminderDialog: checkPending for type 1002, enterGame for type 1004.
 */
interface HealthReminderCallback {
    fun checkPending()

    fun enterGame()
}

/**
 * Outcomes of TapAuthorizationApi.checkAuthorizationFromTapTap.
 */
interface TapAuthorizationCallback {
    fun onSuccess(identifyState: IdentityVerifyState)

    fun goToRealNameManual()

    fun onFail(throwable: Throwable)

    fun onCancel()

    fun goToUnderReview()
}

/**
 * Outcomes of TapAuthorizationDialog; goToRealNameManual gets true when the TapTap check failed
 * and false when the user declined it.
 */
interface ComplianceAuthorizationCallback {
    fun onCloseRealName()

    fun goToRealNameManual(fromTapTap: Boolean)

    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun goToUnderReview()
}

/**
 * The monitor's steps, run by TimingHandler on the monitor thread.
 */
internal interface TimingCallback {
    /**
     * TimingHandler schedules the next sync only when countingCallback gets true, and posts
     * message 6 when it fails.
     */
    fun countTime(countingCallback: TapTapCallback<Boolean>?)

    /** Counts one second down; true once the countdown is over. */
    fun countDown(): Boolean

    fun childTimeRunOut()

    fun unbind()

    fun syncServerError()
}
