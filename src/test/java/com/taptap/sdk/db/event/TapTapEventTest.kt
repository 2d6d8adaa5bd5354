/*
 * Checks what TapTapEvent sends to the test server: the event envelope, built-in properties, the
 * precedence between property sources, and retry after a failed upload. setUp clears the user,
 * common properties and dynamic properties, because they persist across tests in the initialised
 * SDK. sent flushes and then waits for the queue's single thread before reading the server's list,
 * so each assertion sees a finished upload.
 */
package com.taptap.sdk.db.event

import com.taptap.sdk.TestSdk
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.server.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapTapEventTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = TestSdk.init()
        TapTapEvent.clearAllCommonProperties()
        TapTapEvent.registerDynamicProperties(null)
        TapTapEvent.clearUser()
    }

    /**
     * The empty task completes only after everything queued before it; clearing the list makes the
     * next call return only new events.
     */
    private fun sent(): List<JSONObject> {
        TapTapEvent.flush()
        TapEventQueue.singleThreadExecutor.submit {}.get()
        return server.events.toList().also { server.events.clear() }
    }

    @Test
    fun trackEventCarriesItsParametersAndIsFlushedToTheServer() {
        TapTapEvent.setUserId("user-1")
        TapTapEvent.logEvent("level_up", JSONObject().put("level", 3))
        TapTapEvent.logEvent("level_up")
        // Two events in one session share session_uuid but get distinct t_log_id values, and their
        // event_index values are one apart.
        val (first, second) = sent()
        assertEquals("track", first.getString("type"))
        assertEquals("level_up", first.getString("name"))
        assertEquals("client-1", first.getString("client_id"))
        assertEquals(TapIdentifierUtil.getDeviceId(TapEventLogger.applicationContext), first.getString("device_id"))
        assertEquals("user-1", first.getString("user_id"))
        val one = first.getJSONObject("properties")
        val two = second.getJSONObject("properties")
        assertEquals(3, one.getInt("level"))
        assertEquals("Android", one.getString("os"))
        assertEquals(one.getString("session_uuid"), two.getString("session_uuid"))
        assertNotEquals(one.getString("t_log_id"), two.getString("t_log_id"))
        assertEquals(one.getLong("event_index") + 1, two.getLong("event_index"))
        // Manual events lack the automatic flag, and an empty second flush shows sent events are
        // not resent.
        assertFalse(one.has("is_automatically_log"))
        assertTrue(sent().isEmpty())
    }

    @Test
    fun deviceAndUserEventsCarryTheirTypeAndUserEventsNeedAUser() {
        // User events throw until a user id is set.
        assertThrows(TapSdkException::class.java) { TapTapEvent.userUpdate(JSONObject()) }
        TapTapEvent.deviceInitialize(JSONObject().put("channel", "store"))
        TapTapEvent.setUserId("user-2")
        TapTapEvent.userAdd(JSONObject().put("coins", 5))
        val (device, user) = sent()
        assertEquals("device_initialise", device.getString("type"))
        // Device events carry a type but no name, and include sdk_version among their properties.
        assertFalse(device.has("name"))
        assertEquals("store", device.getJSONObject("properties").getString("channel"))
        assertEquals("4.5.0", device.getJSONObject("properties").getString("sdk_version"))
        assertEquals("user_add", user.getString("type"))
        assertEquals("user-2", user.getString("user_id"))
        assertEquals(5, user.getJSONObject("properties").getInt("coins"))
    }

    @Test
    fun commonThenDynamicThenCallPropertiesWinAndBuiltInsStayUnlessOverridden() {
        // Precedence runs common, then dynamic, then the call's own properties, but built-ins such
        // as os still win unless overrideBuiltInParameters is set.
        TapTapEvent.addCommonProperty("from", "common")
        TapTapEvent.addCommonProperties(JSONObject().put("shared", "common").put("gone", 1))
        TapTapEvent.clearCommonProperties("gone")
        TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
            override val dynamicProperties get() = JSONObject().put("shared", "dynamic").put("both", "dynamic")
        })
        TapTapEvent.logEvent("merge", JSONObject().put("both", "call").put("os", "custom"))
        val merged = sent().single().getJSONObject("properties")
        assertEquals("common", merged.getString("from"))
        assertFalse(merged.has("gone"))
        assertEquals("dynamic", merged.getString("shared"))
        assertEquals("call", merged.getString("both"))
        assertEquals("Android", merged.getString("os"))

        // sdkOptions is global state, so the flag is restored in finally.
        TapEventLogger.sdkOptions = TapEventLogger.sdkOptions.copy(overrideBuiltInParameters = true)
        try {
            TapTapEvent.clearAllCommonProperties()
            // With the flag set, the call's os replaces the built-in value; common properties were
            // cleared, so from is absent.
            TapTapEvent.logEvent("merge", JSONObject().put("os", "custom"))
            val overridden = sent().single().getJSONObject("properties")
            assertEquals("custom", overridden.getString("os"))
            assertFalse(overridden.has("from"))
        } finally {
            TapEventLogger.sdkOptions = TapEventLogger.sdkOptions.copy(overrideBuiltInParameters = false)
        }
    }

    @Test
    fun aSecondInitChangesNothingAndABadEventNameIsDroppedQuietly() {
        // A second init with another client id is ignored, so events still carry client-1; the
        // malformed name "1 bad name" is dropped without an exception while good_name goes out.
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("other-client", 1))
        TapTapEvent.logEvent("1 bad name")
        TapTapEvent.logEvent("good_name")
        val event = sent().single()
        assertEquals("good_name", event.getString("name"))
        assertEquals("client-1", event.getString("client_id"))
    }

    @Test
    fun aFailedFlushKeepsTheEventsForTheNextOne() {
        TapTapEvent.logEvent("kept")
        // With the batch endpoint failing nothing is received; the kept event goes out on the next
        // flush once the endpoint works.
        server.failing.add("/event/v1/batch")
        try {
            assertTrue(sent().isEmpty())
        } finally {
            server.failing.clear()
        }
        assertEquals("kept", sent().single().getString("name"))
    }
}
