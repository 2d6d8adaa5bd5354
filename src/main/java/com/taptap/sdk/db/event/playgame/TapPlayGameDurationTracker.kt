/*
 * Counts started activities to tell when the app enters and leaves the foreground. When it leaves
 * and the tracker is enabled, it logs play_game_duration with the elapsed milliseconds. The
 * callbacks are registered once on the Application taken from TapEventLogger's context. Activity
 * lifecycle callbacks arrive on the main thread, which is why the counter and start time are plain
 * fields.
 */
package com.taptap.sdk.db.event.playgame

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * While enabled, logs an automatic event with the milliseconds spent in the foreground each time
 * the app leaves it.
 */
internal object TapPlayGameDurationTracker : Application.ActivityLifecycleCallbacks {
    private val initialized = AtomicBoolean(false)
    private val enabled = AtomicBoolean(false)
    private var startedActivities = 0
    private var foregroundSince = 0L

    fun initializeIfNotInitialized() {
        // compareAndSet ensures registration happens once, even under concurrent calls. The cast
        // requires TapEventLogger's context to be an Application.
        if (initialized.compareAndSet(false, true)) {
            (TapEventLogger.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        }
    }

    fun setAutoEventEnable(enable: Boolean) {
        enabled.set(enable)
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the first start records the time. For example, A starts (0 to 1), then B starts (1
        // to 2) and the time is not reset.
        if (startedActivities++ == 0) foregroundSince = SystemClock.elapsedRealtime()
    }

    override fun onActivityStopped(activity: Activity) {
        // Timing runs even while disabled; only logging checks the flag. Enabling it mid-session
        // therefore still logs the whole visit.
        if (--startedActivities == 0 && enabled.get()) {
            // elapsedRealtime keeps counting through deep sleep and is not affected by changes to
            // the wall clock.
            val duration = SystemClock.elapsedRealtime() - foregroundSince
            TapEventLogger.logEventInner(
                TapEventType.TRACK, "play_game_duration", true, JSONObject().put("duration", duration)
            )
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
