/*
 * Sets up the SDK when the activity is created, registers a receiver for compliance messages and
 * starts compliance for one player. Its other methods open and close the moment page, fetch notice
 * data and log an event. The order in onCreate matters: init first, then the callback, then
 * startup. onDestroy calls exit, which stops the timing monitor and sends code 1000 to the
 * receiver registered here.
 */
package com.taptap.sdk.example

import android.app.Activity
import android.os.Bundle
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.moment.Moment
import com.taptap.sdk.moment.legacy.entity.MomentComponent
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import org.json.JSONObject

/**
 * The game's part: starts the SDK, runs compliance for its player, opens the moment page and logs
 * its events, through public calls only.
 */
class ExampleGameActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any other SDK call, since TapTapEvent states that TapTapSdk.init must come
        // first.
        TapTapSdk.init(this, TapTapSdkOptions("client-1", region = 0), TapTapComplianceOptions(showSwitchAccount = true))
        // Registered before startup so that codes sent during startup, such as 9002, 500 or 1200,
        // reach it. A null extra prints as an empty map through orEmpty.
        TapComplianceInternal.registerComplianceCallback { code, extra ->
            println("compliance message $code ${extra.orEmpty()}")
        }
        // With no cached token this shows the authorization dialog. Otherwise it goes straight to
        // the play check.
        TapComplianceInternal.startup(this, "player-1")
    }

    fun openMoment() = Moment.openTapMoment(MomentComponent.SCENE.type, Moment.idToJSONObject("scene-1"))

    fun closeMoment() = Moment.closeMomentWithConfirmDialog()

    /**
     * This is a suspend function, so callers must run it inside a coroutine.
     */
    suspend fun notice(): Result<NoticeInfo> = Moment.getNoticeData()

    fun logLevelUp() {
        TapTapEvent.setUserId("player-1")
        TapTapEvent.logEvent("level_up", JSONObject().put("level", 2))
        // The flush is queued on the event executor, so the call returns before the server has the
        // events.
        TapTapEvent.flush()
    }

    override fun onDestroy() {
        // Runs before super so that the monitor stops and code 1000 is sent while the activity
        // still exists.
        TapComplianceInternal.exit()
        super.onDestroy()
    }
}
