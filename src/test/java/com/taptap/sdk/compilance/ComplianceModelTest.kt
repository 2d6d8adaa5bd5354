/*
 * Exercises the compliance models against the test server: fetching the anti-addiction config,
 * deciding whether the current user may play, and the monitor thread that uploads play logs. await
 * turns each callback-based call into a Result by polling until either branch fires. Tests first
 * apply a policy through UserModel.updateUserAntiConfig and set a current user, because
 * checkUserState and the monitor both read that shared state. Compliance codes from the registered
 * callback collect in messages in arrival order.
 */
package com.taptap.sdk.compilance

import android.os.Looper
import com.taptap.sdk.TestSdk
import com.taptap.sdk.compilance.api.ConfigApi
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.server.StandInServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ComplianceModelTest {
    private val messages = CopyOnWriteArrayList<Int>()
    private lateinit var server: StandInServer
    /**
     * Uses the default locale and the current clock, giving the same yyyy-MM-dd form the holiday
     * list holds.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() {
        server = TestSdk.init()
        TapComplianceInternal.registerComplianceCallback { code, _ -> messages.add(code) }
    }

    /** Applies a config with the given policy and holidays; the texts are the local time range's. */
    private fun policy(model: String, active: String, holidays: String = "") = UserModel.updateUserAntiConfig(
        TapJson.json.decodeFromString(UserAntiConfig.serializer(), """{"local": {"time_range": {"holidays": [$holidays],
            "time_start": "00:00", "time_end": "23:59", "text": {"allow": {"title": "allow", "description": "# ${'$'}{remaining} # 分钟"},
            "reject": {"title": "reject", "description": "no play"}}}},
            "anti_addiction": {"policy_model": "$model", "policy_active": "$active"}}""")
    )

    /**
     * Wraps a callback API into a Result; the wait condition is result != null, which is why the
     * final !! cannot fail once the wait ends.
     */
    private fun <T> await(start: (TapTapCallback<T>) -> Unit): Result<T> {
        var result: Result<T>? = null
        start(object : TapTapCallback<T> {
            override fun onSuccess(value: T) { result = Result.success(value) }
            override fun onFail(exception: TapTapException) { result = Result.failure(exception) }
        })
        TestSdk.idleUntil { result != null }
        return result!!
    }

    /** Signs [kid]'s account in with the server and makes it the current user. */
    private fun user(kid: String, age: Int) {
        // The identity API exchanges the kid token for a state whose accessToken becomes the
        // current user's token; getOrThrow rethrows a failed exchange.
        val token = await<IdentityVerifyState> { IdentityVerifyApi.getTokenWithTapToken(AccessToken(kid, kid.replace("kid", "mac")), it) }
        UserModel.updateCurrentUserInfo(UserInfo("user", age, token.getOrThrow().accessToken))
    }

    @Test
    fun configRequestCarriesTokenAndTestModeAndTheConfigIsAppliedBeforeTheCallback() {
        // With no user bound, the request carries an empty token header and, before
        // setTestEnvironment, no test_mode parameter.
        UserModel.unbindUser()
        UserModel.holidaySet.add("2000-01-01")
        var holidaysSeen = emptyList<String>()
        val fetched = await<UserAntiConfig> { callback ->
            runAsync { ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> by callback {
                override fun onSuccess(result: UserAntiConfig) { holidaysSeen = UserModel.holidaySet.sorted(); callback.onSuccess(result) }
            }) }
        }
        assertEquals(listOf("2026-10-01", "2026-12-25"), holidaysSeen)
        assertEquals("", server.requests.last().headers["x-tap-anti-addiction-token"])
        assertFalse("test_mode" in server.requests.last().query)
        // The cached copy is waited for, then compared with the config the callback received.
        TestSdk.idleUntil { TapComplianceSettings.getCachedUserAntiConfig() != null }
        assertEquals(fetched.getOrThrow(), TapComplianceSettings.getCachedUserAntiConfig())

        TapComplianceInternal.setTestEnvironment(true)
        // A stale token makes the fetch fail with an error that isTokenExpired recognises; test
        // mode adds test_mode=1 to the query.
        UserModel.updateCurrentUserInfo(UserInfo("user", 18, "stale"))
        val failed = await<UserAntiConfig> { runAsync { ConfigApi.fetchUserAntiConfig(it) } }
        assertTrue(failed.exceptionOrNull()!!.isTokenExpired())
        assertEquals("stale", server.requests.last().headers["x-tap-anti-addiction-token"])
        assertEquals("1", server.requests.last().query["test_mode"])
    }

    @Test
    fun localTimeRangePolicyDecidesByAgeHolidayAndNightLimit() {
        policy("local", "time_range")
        UserModel.updateCurrentUserInfo(UserInfo("user", 18, "t"))
        // Under the local policy an adult is not limited: the pair's first element is false and
        // remainTime is 9999.
        assertEquals(false to 9999, await { PlayLogModel.checkUserState(it) }.getOrThrow().let { it.first to it.second.remainTime })
        UserModel.updateCurrentUserInfo(UserInfo("user", 8, "t"))
        // A minor on a non-holiday gets 0 seconds with the reject texts, and the first element
        // turns true.
        val weekday = await { PlayLogModel.checkUserState(it) }.getOrThrow()
        assertEquals(CheckPlayResult(0, "reject", "no play"), weekday.second)
        assertTrue(weekday.first)

        // Marking today a holiday lets the minor play until the window's 23:59 end; the two
        // seconds allowed cover clock drift between computing expected and the check.
        policy("local", "time_range", "\"$today\"")
        val expected = TapComplianceSettings.getTimeToNightStrict("00:00", "23:59", TapTime.currentTimeInMillis)
        val holiday = await { PlayLogModel.checkUserState(it) }.getOrThrow().second
        assertTrue(abs(holiday.remainTime - expected) <= 2)
        // Guarded because close to 23:59 there may be too little time left for the allow title.
        if (expected > 60) assertEquals("allow", holiday.title)
    }

    @Test
    fun serverPolicyAsksTheServerAndFallsBackToLocalOnlyForTimeRange() {
        // Under the server policy the server's answer is used: remainTime between 3590 and 3600
        // seconds, plus the server-provided title and description.
        user("kid-minor", 8)
        policy("server", "time_range")
        val checked = await { PlayLogModel.checkUserState(it) }.getOrThrow()
        assertTrue(checked.first)
        assertTrue(checked.second.remainTime in 3590..3600)
        assertEquals("健康游戏提示", checked.second.title)
        assertEquals("您今日游戏时间还剩余 60 分钟", checked.second.description)

        // With the play-log endpoint failing, time_range falls back to the local decision, which
        // for this minor on a non-holiday is reject.
        server.failing.add("/anti-addiction/v1/play-log")
        try {
            assertEquals("reject", await { PlayLogModel.checkUserState(it) }.getOrThrow().second.title)
            // With policy none there is no fallback: the synchronous upload throws and
            // checkUserState fails.
            policy("server", "none")
            assertThrows(RuntimeException::class.java) { PlayLogModel.uploadPlayLogSync() }
            assertTrue(await { PlayLogModel.checkUserState(it) }.isFailure)
        } finally {
            // Cleared in finally because the failing set lives on the server shared by the rest of
            // the run.
            server.failing.clear()
        }
    }

    /**
     * Finds the looper of the live thread named AntiAddictionMonitor, or null once that thread has
     * ended.
     */
    private fun monitor(): ShadowLooper? = ShadowLooper.getAllLoopers()
        .firstOrNull { it.thread.name == "AntiAddictionMonitor" && it.thread.isAlive }?.let { shadowOf(it) }

    /**
     * Waits for any old monitor thread to die before binding, so the looper found afterwards is
     * the new one; idling it runs what the new monitor posted, which includes the play-log request
     * checked after binding.
     */
    private fun bind() {
        TimingModel.unbind()
        TestSdk.idleUntil { monitor() == null }
        TimingModel.bind()
        TestSdk.idleUntil { monitor() != null }
        monitor()!!.idle()
    }

    @Test
    fun monitorCountsTheLastSecondsDownThenStops() {
        policy("server", "time_range")
        user("kid-last-second", 16)
        bind()
        assertTrue(TimingModel.isTiming)
        assertEquals("/anti-addiction/v1/play-log", server.requests.last().path)
        // The real sleep lets a wall-clock second pass and idleFor moves the monitor looper a
        // second ahead, so the countdown reaches its end and only 1030 and 9001 are expected.
        Thread.sleep(1100)
        monitor()!!.idleFor(Duration.ofSeconds(1))
        TestSdk.idleUntil { 1030 in messages }
        TestSdk.idleUntil { 9001 in messages }
        assertEquals(setOf(9001, 1030), messages.toSet())
        // Unbinding stops timing and ends the monitor thread, so no looper is found afterwards.
        TimingModel.unbind()
        assertFalse(TimingModel.isTiming)
        assertEquals(null, monitor())
    }

    @Test
    fun monitorReportsAnExpiredTokenAndAServerError() {
        // A stale token under policy none makes the monitor report 9001; later, a valid user with
        // a failing endpoint makes it report 1200, and timing has stopped after both.
        policy("server", "none")
        UserModel.updateCurrentUserInfo(UserInfo("user", 8, "stale"))
        bind()
        TestSdk.idleUntil { 9001 in messages }
        user("kid-minor", 8)
        server.failing.add("/anti-addiction/v1/play-log")
        try {
            bind()
            TestSdk.idleUntil { 1200 in messages }
        } finally {
            server.failing.clear()
        }
        assertEquals(listOf(9001, 1200), messages)
        assertFalse(TimingModel.isTiming)
    }
}
