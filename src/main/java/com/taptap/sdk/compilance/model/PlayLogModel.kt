/*
 * Decides whether the current user may keep playing and how many seconds remain, either by asking
 * the server through IdentityVerifyApi.checkPlay or by computing it from the time-range config
 * held in UserModel. checkUserState chooses the route. uploadPlayLogSync makes the server call and
 * falls back to checkPlayableLocally on failure when time-range mode is active. Both routes write
 * the remaining time onto the current user and report a triple of restriction flag, result and
 * local flag, which checkUserState trims to a pair.
 */
package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.TipsDesc
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceApi
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapTime
import java.util.Date

internal object PlayLogModel {
    var sessionId = ""
    
    fun checkUserState(callback: TapTapCallback<Pair<Boolean, CheckPlayResult>>) {
        val userAntiConfig = UserModel.getCurrentUserAntiConfig()
        // Local strategy combined with time-range mode answers at once on the calling thread with
        // no network call; any other combination takes the server route.
        if (userAntiConfig?.antiAddiction?.policyModel == TapComplianceSettings.STRATEGY_LOCAL
            && userAntiConfig.antiAddiction?.policyActive == TapComplianceSettings.TIME_RANGE_MODE
        ) {
            val checkPlayableLocally = checkPlayableLocally()
            callback.onSuccess(Pair(checkPlayableLocally.first, checkPlayableLocally.second))
        } else {
            runAsync {
                // A failure that uploadPlayLogSync rethrows reaches the callback as onFail.
                runCatching {
                    uploadPlayLogSync(object :
                        TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>> {
                        override fun onSuccess(data: Triple<Boolean, CheckPlayResult, Boolean>) {
                            // Drops the third element, so the caller sees only the restriction
                            // flag and the result.
                            callback.onSuccess(Pair(data.first, data.second))
                        }

                        override fun onFail(exception: TapTapException) {
                            callback.onFail(exception)
                        }
                    })
                }.onFailure { TapComplianceApi.notifyFailure(it, callback) }
            }

        }
    }

    fun checkPlayableLocally(): Triple<Boolean, CheckPlayResult, Boolean> {
        val local = UserModel.getCurrentUserAntiConfig()?.local
        val tipsDesc: TipsDesc?
        var remainTime = 0
        if (UserModel.getCurrentUser()?.isAdult() == true) {
            //成年人给 9999 秒
            remainTime = 9999
        } else {
            if (!TapComplianceSettings.isHoliday(Date().time)) { //平时时间
                remainTime = 0
            } else {
                // On a holiday the seconds come from the configured start and end times, measured
                // at TapTime.currentTimeInMillis, while the holiday test above reads the device
                // clock through Date().
                remainTime = TapComplianceSettings.getTimeToNightStrict(
                    local?.timeRange?.timeStart ?: "", local?.timeRange?.timeEnd ?: "", TapTime.currentTimeInMillis
                )
            }
        }

        // The value is stored on the user before the tips are chosen, so UserModel holds the same
        // number returned here; with no current user nothing is stored.
        UserModel.getCurrentUser()?.resetRemainTime(remainTime)
        val checkPlayResult = CheckPlayResult()
        checkPlayResult.remainTime = remainTime
        // Any positive time selects the allow text. For example, 1800 seconds left on a holiday
        // gives the allow tips with 1800 passed into getRestTime. Zero, as for every minor on a
        // non-holiday, selects the reject text.
        if (remainTime > 0){
            tipsDesc = local?.timeRange?.text?.allow
        }else{
            tipsDesc = local?.timeRange?.text?.reject
        }
        checkPlayResult.title = tipsDesc?.title ?: ""
        checkPlayResult.description = TapComplianceSettings.getRestTime(tipsDesc?.description ?:"", remainTime)
        // The first element is false only for an adult; a minor or an absent user yields true. The
        // third element is true on this path and false when the server answered.
        return if (UserModel.getCurrentUser()?.isAdult() == true) {
            Triple(false, checkPlayResult, true)
        } else {
            Triple(true, checkPlayResult, true)
        }
    }

    /**
     * Results reach the caller only through callback, so a null callback discards them. Whenever
     * this returns, it returns a new default CheckPlayResult with both flags false.
     */
    fun uploadPlayLogSync(callback: TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>>? = null): Triple<Boolean, CheckPlayResult, Boolean> {
        runCatching {
            IdentityVerifyApi.checkPlay(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult) {
                    UserModel.getCurrentUser()?.resetRemainTime(result.remainTime)
                    if (UserModel.getCurrentUser()?.isAdult() == true) {
                        callback?.onSuccess(Triple(false, result, false))
                    } else {
                        callback?.onSuccess(Triple(true, result, false))
                    }
                }

                // A server failure falls back to the local computation only in time-range mode;
                // otherwise it is wrapped in a RuntimeException thrown from inside this callback.
                override fun onFail(exception: TapTapException) {
                    val policyActive =
                        UserModel.getCurrentUserAntiConfig()?.antiAddiction?.policyActive
                    if (policyActive == TapComplianceSettings.TIME_RANGE_MODE) {
                        val checkPlayableLocally = checkPlayableLocally()
                        callback?.onSuccess(checkPlayableLocally)
                    } else {
                        throw RuntimeException(exception)
                    }
                }

            })
        }.onFailure {
            // Errors raised while calling checkPlay get the same treatment: the local fallback in
            // time-range mode, otherwise a wrapped rethrow, which checkUserState passes to onFail
            // through notifyFailure.
            it.printStackTrace()
            val policyActive =
                UserModel.getCurrentUserAntiConfig()?.antiAddiction?.policyActive
            if (policyActive == TapComplianceSettings.TIME_RANGE_MODE) {
                val checkPlayableLocally = checkPlayableLocally()
                callback?.onSuccess(checkPlayableLocally)
            } else {
                throw RuntimeException(it)
            }

        }
        return Triple(false, CheckPlayResult(), false)
    }

}
