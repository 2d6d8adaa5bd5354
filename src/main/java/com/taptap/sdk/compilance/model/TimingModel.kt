/*
 * Runs the play-time countdown for the current user on a background HandlerThread and reports
 * results through compliance notifications. bind() replaces any running thread with a new one and
 * a TimingHandler, then queues the first message. The handler drives timingCallback, which syncs
 * remaining time either from local play logs or from a server upload. It then queues further
 * messages, alerts, or stops. handler and handlerThread are shared state that only bind() sets,
 * and unbind() clears both.
 */
package com.taptap.sdk.compilance.model

import android.os.HandlerThread
import android.os.Process
import android.text.TextUtils
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import kotlinx.coroutines.Job

internal object TimingModel {

    /**
     * Created against handlerThread's looper in bind(), so it is valid only while that thread
     * runs; callbacks reach it through the null-safe handler?.
     */
    private var handler: TimingHandler? = null
    private var handlerThread: HandlerThread? = null

    /**
     * Becomes true only after the first message is queued, and false on any TimingModel.unbind().
     */
    var isTiming: Boolean = false

    /**
     * Passed to TimingHandler once per bind(), but also read live by countTime's range check, so a
     * later change affects only that check until the next bind.
     */
    var timingInterval = 120

    fun bind(): Job {
        return runOnMain {
            // Tears down any earlier thread first, so binding twice never leaves two monitors
            // running.
            unbind()
            val handlerThread = HandlerThread(
                "AntiAddictionMonitor",
                Process.THREAD_PRIORITY_BACKGROUND
            )
            handlerThread.start()
            handler = TimingHandler(handlerThread.looper, timingInterval, timingCallback)
            this@TimingModel.handlerThread = handlerThread
            TapLogger.logi(
                "TapComplianceLog",
                "bind user: current user=${UserModel.getCurrentUser()}, handler=$handler"
            )
            handler?.apply {
                obtainMessage().also {
                    // First message of a bind carries what 0 and arg1 1; all later messages omit
                    // arg1.
                    it.what = 0
                    it.arg1 = 1
                    sendMessage(it)
                }
            }
            isTiming = true
        }
    }

    /**
     * Tolerates being called with nothing bound. quitSafely ends the looper once due messages run,
     * and the explicit removal drops anything still queued on this handler.
     */
    fun unbind() {
        handlerThread?.quitSafely()
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
        isTiming = false
    }

    private val timingCallback = object : TimingCallback {
        override fun countTime(countingCallback: TapTapCallback<Boolean>?) {
            UserModel.getCurrentUser() ?: return
            syncTime(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult?) {
                    TapLogger.logi("TapComplianceLog", "countTime success: result=$result")
                    // remainTime must be in 1..timingInterval to keep ticking. With the default
                    // 120: 60 queues what 1 after 1000 ms and reports false. 300 reports true
                    // without rescheduling. 0, negative or null also alerts with time 0.
                    if (result?.remainTime?.let { it in 1..timingInterval } != true) {
                        if ((result?.remainTime ?: 0) <= 0) {
                            runOnMain {
                                TapComplianceInternal.notifyMessageInternal(
                                    1030,
                                    TapComplianceSettings.generateAlertMessage(
                                        0,
                                        result?.title,
                                        result?.description
                                    )
                                )
                            }
                        }
                        countingCallback?.onSuccess(true)
                        return
                    }
                    handler?.apply {
                        obtainMessage().also {
                            it.what = 1
                            sendMessageDelayed(it, 1000)
                        }
                    }
                    countingCallback?.onSuccess(false)
                }

                override fun onFail(exception: TapTapException) {
                    countingCallback?.onFail(exception)
                }
            })
        }

        // With no user it returns true. Otherwise it returns false while remainTime stays above 0
        // after updateRemainTime(1), and once it is 0 or less it queues what 3 and returns true.
        override fun countDown(): Boolean {
            UserModel.getCurrentUser() ?: return true
            // 客户端倒计时
            UserModel.getCurrentUser()?.updateRemainTime(1)
            if ((UserModel.getCurrentUser()?.remainTime ?: 0) > 0) {
                return false
            } else {
                handler?.apply {
                    obtainMessage().also {
                        it.what = 3
                        sendMessage(it)
                    }
                }
                return true
            }
        }

        override fun childTimeRunOut() {
            UserModel.getCurrentUser() ?: return
            syncTime(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult?) {
                    // A null result or remainTime counts as 0 and triggers the alert.
                    if ((result?.remainTime ?: 0) <= 0) {
                        runOnMain {
                            TapComplianceInternal.notifyMessageInternal(
                                1030,
                                TapComplianceSettings.generateAlertMessage(
                                    result?.remainTime ?: 0,
                                    result?.title,
                                    result?.description
                                )
                            )
                        }
                        // Inside this object this resolves to the callback's own unbind(), which
                        // only sends notification 9001. It is not TimingModel.unbind(), so the
                        // thread and handler are left in place.
                        unbind()
                    } else {
                        // 仍有剩余时长，重新计时
                        countTime(null)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("syncTime error: cause=${exception.message}", exception)
                }
            })
        }

        override fun unbind() {
            TapComplianceInternal.notifyMessageInternal(9001)
        }

        override fun syncServerError() {
            // Does nothing without a user or with an empty access token. Otherwise it stops timing
            // completely before notifying 1200.
            UserModel.getCurrentUser()?.let { user ->
                if (TextUtils.isEmpty(user.accessToken)) return
                TimingModel.unbind()
                TapComplianceInternal.notifyMessageInternal(
                    1200,
                    mapOf("description" to "网络异常，请稍后重试")
                )
            }
        }
    }

    /**
     * Only exceptions thrown synchronously by the send become handler messages: 5 for an expired
     * token, 6 otherwise. Failures delivered through onFail bypass this. With no handler bound,
     * the exception is dropped.
     */
    private fun syncTime(callback: TapTapCallback<CheckPlayResult>) {
        try {
            sendGameTimeToServerSync(callback)
        } catch (exception: Throwable) {
            handler?.let {
                if (exception.isTokenExpired()) {
                    it.obtainMessage().apply {
                        what = 5
                        it.sendMessage(this)
                    }
                } else {
                    it.obtainMessage().apply {
                        what = 6
                        it.sendMessage(this)
                    }
                }
            }
        }
    }

    /**
     * In local strategy under the time-range policy, the remaining time comes from local play
     * logs. Every other configuration, including a null config, uploads play logs synchronously.
     * Both paths reset the user's remainTime before invoking the callback.
     */
    private fun sendGameTimeToServerSync(callback: TapTapCallback<CheckPlayResult>) {
        val config = UserModel.getCurrentUserAntiConfig()
        // 单机模式计算本地时长
        if (config?.antiAddiction?.policyActive == TapComplianceSettings.TIME_RANGE_MODE
            && config.antiAddiction?.policyModel == TapComplianceSettings.STRATEGY_LOCAL
        ) {
            // The first component of the local check is ignored; only the CheckPlayResult is used.
            val (_, playResult) = PlayLogModel.checkPlayableLocally()
            // 更新剩余时长
            UserModel.getCurrentUser()?.resetRemainTime(playResult.remainTime)
            callback.onSuccess(playResult)
        } else {
            PlayLogModel.uploadPlayLogSync(object :
                TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>> {
                override fun onSuccess(result: Triple<Boolean, CheckPlayResult, Boolean>) {
                    // 更新剩余时长
                    UserModel.getCurrentUser()?.resetRemainTime(result.second.remainTime)
                    callback.onSuccess(result.second)
                }

                override fun onFail(exception: TapTapException) {
                    callback.onFail(exception)
                }
            })
        }
    }
}
