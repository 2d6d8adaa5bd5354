/*
 * Covers event logging from its very first calls within one process: every API call throws before
 * init, and automatic events appear once init has run. Name order makes a_ see an uninitialised
 * SDK and b_ perform the init, so a test whose name sorts before a_ would change what a_ observes.
 * sent flushes, waits for the event queue, then returns and clears what the server received.
 */
package com.taptap.sdk.db.event

import android.app.Activity
import com.taptap.sdk.TestSdk
import com.taptap.sdk.billing.BillingClient
import com.taptap.sdk.billing.Purchase
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The start of event logging; runs in order, as init happens once per process. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TapEventStartTest {

    /**
     * Submitting an empty task to the single-thread executor and waiting on it means tasks queued
     * earlier have run before the server's list is read.
     */
    private fun sent(): List<JSONObject> {
        TapTapEvent.flush()
        TapEventQueue.singleThreadExecutor.submit {}.get()
        return TestSdk.server.events.toList().also { TestSdk.server.events.clear() }
    }

    @Test
    fun a_beforeInitEveryCallThrows() {
        val calls = listOf<() -> Unit>(
            { TapTapEvent.logEvent("early") }, { TapTapEvent.deviceUpdate(null) }, { TapTapEvent.flush() },
            { TapTapEvent.setUserId("u") }, { TapTapEvent.clearUser() }, { TapTapEvent.addCommonProperty("k", 1) },
            { TapTapEvent.clearAllCommonProperties() }, { TapTapEvent.registerDynamicProperties(null) }
        )
        // Each call gets its own assertThrows, so a single call that does not throw fails the
        // test.
        calls.forEach { assertThrows(TapSdkNotInitializedException::class.java) { it() } }
    }

    @Test
    fun b_automaticEventsLogTheForegroundTimeAndPurchasesWhileEnabled() {
        // After this, every call that threw in a_ works, and automatic logging is switched on.
        TestSdk.init(region = 1)
        TapTapEvent.setAutoEventEnable(true)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Three seconds pass between resume and pause, so the logged duration lands in 3000 to
        // 3999 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        controller.pause().stop()
        // The purchase event comes after the duration event, which the destructuring order relies
        // on.
        BillingClient.deliverPurchase(Purchase("gems", "order-1", 6.0, "USD"))
        val (duration, purchase) = sent()
        assertEquals("play_game_duration", duration.getString("name"))
        assertTrue(duration.getJSONObject("properties").getLong("duration") in 3000L..3999L)
        assertTrue(duration.getJSONObject("properties").getBoolean("is_automatically_log"))
        assertEquals("iap_purchase", purchase.getString("name"))
        assertEquals("order-1", purchase.getJSONObject("properties").getString("order_id"))

        // Once disabled, another foreground cycle and another purchase send nothing.
        TapTapEvent.setAutoEventEnable(false)
        controller.start().resume().pause().stop()
        BillingClient.deliverPurchase(Purchase("gems", "order-2", 6.0, "USD"))
        assertTrue(sent().isEmpty())
    }
}
