/*
 * Turns the monitor's numbered messages into TimingCallback steps on the given looper. The sync
 * and the countdown reschedule themselves. Message numbers not listed in the when are ignored.
 */
package com.taptap.sdk.compilance.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * The monitor's messages: 0 syncs the time left (again after [interval] seconds while no
 * countdown runs), 1 counts a second down, 3 the countdown is over, 5 the token expired, 6 the
 * server failed.
 */
internal class TimingHandler(
    looper: Looper,
    private val interval: Int,
    private val callback: TimingCallback
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 -> callback.countTime(object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    // interval is in seconds, so 60 gives a 60 000 ms delay. Multiplying by the
                    // Long 1000L keeps large intervals from overflowing Int.
                    if (result) sendEmptyMessageDelayed(0, interval * 1000L)
                }

                override fun onFail(exception: TapTapException) {
                    sendEmptyMessage(6)
                }
            })
            // While countDown returns false, the next tick comes 1000 ms later. A true result ends
            // the loop, and no message 3 is posted here.
            1 -> if (!callback.countDown()) sendEmptyMessageDelayed(1, 1000)
            3 -> callback.childTimeRunOut()
            5 -> callback.unbind()
            6 -> callback.syncServerError()
        }
    }
}
