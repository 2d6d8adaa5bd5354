/*
 * Shares one server per JVM through a lazy property and starts the SDK against it. idleUntil pumps
 * the main looper, so work posted back to the main thread, as by Async.runOnUIThread, can
 * complete.
 */
package com.taptap.sdk

import android.os.Looper
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.server.StandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server once per test JVM and the SDK as a game does. */
object TestSdk {
    val server by lazy { StandInServer().start() }

    fun init(region: Int = 0, showSwitchAccount: Boolean = true): StandInServer {
        // Reading the lazy value starts the server before the SDK init uses it.
        server
        TapTapSdk.init(
            RuntimeEnvironment.getApplication(),
            TapTapSdkOptions("client-1", region),
            TapTapComplianceOptions(showSwitchAccount = showSwitchAccount)
        )
        return server
    }

    /** Runs the main looper until [done], letting background work finish. */
    fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A timeout returns without failing, so the caller must check done itself.
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }
}
