/*
 * Runs compliance for one player. startup loads cached configs; with a cached token it checks play
 * at once, otherwise it shows the authorization dialog, whose outcomes become codes or lead to the
 * play check. The play check fetches the anti-addiction config and then the play state. On the
 * main thread it shows an exit reminder, shows an entry reminder, or binds the timing monitor and
 * sends 500. An expired token clears the cache and verifies again; any other server error sends
 * 1200. registerComplianceCallback must run before startup, or early codes are lost.
 */
package com.taptap.sdk.compilance.internal

import android.app.Activity
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.compilance.api.ConfigApi
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.compilance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compilance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired

/**
 * The compliance start: verifies a user, fetches the config, checks play and keeps the monitor
 * running, and hands each outcome to the game's callback as a code (listed in the README).
 */
object TapComplianceInternal {

    /**
     * Set by startup and cleared by exit and switchAccount. onServerError clears the cached tokens
     * under this id.
     */
    internal var userId: String = ""

    /**
     * Null options leave this false.
     */
    internal var showSwitchAccount = false

    private var testEnvironment = false

    /**
     * While this is null, notifyMessageInternal only logs.
     */
    private var callback: TapTapComplianceCallback? = null

    internal fun init(options: TapTapComplianceOptions?) {
        showSwitchAccount = options?.showSwitchAccount ?: false
    }

    fun getUserId(): String = userId

    fun registerComplianceCallback(callback: TapTapComplianceCallback?) {
        this.callback = callback
    }

    /** In the test environment the config is asked for with test_mode=1. */
    fun setTestEnvironment(enable: Boolean) {
        testEnvironment = enable
    }

    fun isTestEnvironment(): Boolean = testEnvironment

    /**
     * Starts compliance for [userId]: without a cached token the user is verified first; then the
     * config is fetched and play checked.
     */
    fun startup(activity: Activity, userId: String) {
        // Stops any monitor left from an earlier player before the id changes.
        TimingModel.unbind()
        this.userId = userId
        // Cached configs are applied before any network call, so their values are in place while
        // fresh ones are fetched.
        TapComplianceSettings.getCachedRealNameConfig()?.let { TapComplianceSettings.setRealNameConfig(it) }
        TapComplianceSettings.getCachedUserAntiConfig()?.let { UserModel.updateUserAntiConfig(it) }
        val token = TapComplianceSettings.getCachedAccessTokenV2()
        // A null or empty token both lead to the authorization dialog.
        if (token.isNullOrEmpty()) {
            verify(activity)
        } else {
            // The age is the second element of the cached legacy token pair. A user restored this
            // way never sees the authorization dialog.
            UserModel.updateCurrentUserInfo(UserInfo(userId, TapComplianceSettings.getCachedLegacyAccessToken().second, token))
            checkPlay(activity)
        }
    }

    /** Stops the monitor and forgets the user. */
    fun exit() {
        // Unbinding happens first, so when the game receives 1000 the monitor has stopped and no
        // user is bound.
        unbindUser()
        notifyMessageInternal(1000)
    }

    /** An exit that tells the game to switch accounts. */
    fun switchAccount() {
        unbindUser()
        notifyMessageInternal(1001)
    }

    internal fun notifyMessageInternal(code: Int, extras: Map<String, Any>? = null) {
        logInfo("notify message: code=$code, extras=$extras")
        callback?.onComplianceResult(code, extras)
    }

    private fun unbindUser() {
        // The monitor is stopped before the user model is cleared.
        TimingModel.unbind()
        UserModel.unbindUser()
        userId = ""
    }

    private fun verify(activity: Activity) {
        // Declared before it is assigned so that goToUnderReview, inside the callback object, can
        // dismiss the dialog it belongs to.
        var dialog: TapAuthorizationDialog? = null
        dialog = TapAuthorizationDialog.newInstance(false, true, object : ComplianceAuthorizationCallback {
            override fun onCloseRealName() = notifyMessageInternal(9002)

            override fun goToRealNameManual(fromTapTap: Boolean) =
                notifyMessageInternal(9003, mapOf("from_taptap" to fromTapTap))

            // The token and age limit are cached, so the next startup skips the dialog when the
            // token is non-empty. An empty accessToken means the player is verified again next
            // time.
            override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
                UserModel.updateIdentifyState(identifyState)
                TapComplianceSettings.cacheAccessTokenV2(identifyState.accessToken)
                TapComplianceSettings.cacheAgeLimit(identifyState.ageLimit)
                checkPlay(activity)
            }

            override fun goToUnderReview() {
                dialog?.dismissAllowingStateLoss()
                // Type 1002: checkPending runs verify again and shows a new authorization dialog.
                // enterGame does nothing here.
                HealthReminderDialog.newInstance(1002, reminderCallback = object : HealthReminderCallback {
                    override fun checkPending() = verify(activity)

                    override fun enterGame() {}
                }).show(activity.fragmentManager, "HealthReminderDialog")
            }
        })
        dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
    }

    /**
     * runAsync moves the fetches off the calling thread. Only the dialog step returns to the main
     * thread, through runOnMain.
     */
    private fun checkPlay(activity: Activity) = runAsync {
        ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
            override fun onSuccess(result: UserAntiConfig) {
                // Only a positive interval replaces the monitor's current one. A missing policy, a
                // null value or 0 leaves it unchanged.
                result.antiAddiction?.policyHeartbeatInterval?.takeIf { it > 0 }?.let {
                    TimingModel.timingInterval = it
                }
                // The play state is asked for after the config, so the monitor interval is already
                // set when play starts.
                PlayLogModel.checkUserState(object : TapTapCallback<Pair<Boolean, CheckPlayResult>> {
                    override fun onSuccess(result: Pair<Boolean, CheckPlayResult>) {
                        // Dialogs need the main thread. result.first says whether the user is
                        // limited.
                        runOnMain { onPlayChecked(activity, result.first, result.second) }
                    }

                    override fun onFail(exception: TapTapException) = onServerError(activity, exception)
                })
            }

            override fun onFail(exception: TapTapException) = onServerError(activity, exception)
        })
    }

    /** No time left: the exit reminder and 1030; a minor with time left sees the reminder first. */
    private fun onPlayChecked(activity: Activity, limited: Boolean, result: CheckPlayResult) {
        // No time left takes priority over limited. For example, remainTime 0 with limited false
        // still shows the exit reminder, sends 1030 and never binds the monitor.
        if (result.remainTime <= 0) {
            // Type 1001 has no reminder callback; the fourth argument is the button's label.
            HealthReminderDialog.newInstance(1001, result.title, result.description, "退出游戏")
                .show(activity.fragmentManager, "HealthReminderDialog")
            // The extras are built by TapComplianceSettings from the server's title and
            // description.
            notifyMessageInternal(
                1030,
                TapComplianceSettings.generateAlertMessage(0, result.title, result.description)
            )
        } else if (limited) {
            // A limited user with time left sees type 1004, and the monitor binds only when the
            // enter button is tapped.
            HealthReminderDialog.newInstance(1004, result.title, result.description, "进入游戏",
                reminderCallback = object : HealthReminderCallback {
                    override fun checkPending() {}

                    override fun enterGame() = startPlay()
                }).show(activity.fragmentManager, "HealthReminderDialog")
        } else {
            startPlay()
        }
    }

    /**
     * Every path into play comes through here, either directly or from the 1004 enter button.
     */
    private fun startPlay() {
        // The monitor is bound before 500 is sent, so it is already running when the game hears it
        // may play.
        TimingModel.bind()
        notifyMessageInternal(500)
    }

    /** A cached token that the server no longer knows is dropped and the user verified again. */
    private fun onServerError(activity: Activity, exception: TapTapException) {
        logError("compliance check failed", exception)
        if (exception.isTokenExpired()) {
            // Clears the cached tokens for this player so that the next startup cannot reuse the
            // expired one.
            TapComplianceSettings.clearAllCachedToken(userId)
            UserModel.unbindUser()
            // The failure can arrive off the main thread, and verify shows a dialog.
            runOnMain { verify(activity) }
        } else {
            // Any other error only reports 1200 with a fixed description; nothing is retried.
            notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
        }
    }
}
