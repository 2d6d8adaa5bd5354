/*
 * Runs startup end to end: sign-in brings up the authorization dialog, agreeing verifies the
 * account with the test server, and the timing monitor gets bound. The codes collected in messages
 * trace the whole sequence: 500 after a successful start, 1000 after exit, and 1030 when no time
 * is left. Each startup is followed by exit before the next, because later assertions rely on the
 * accumulated list and on the running play-log count.
 */
package com.taptap.sdk.compilance

import android.app.Activity
import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import com.taptap.sdk.TestSdk
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.server.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceStartTest {
    private val messages = CopyOnWriteArrayList<Int>()
    private lateinit var activity: Activity

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = TestSdk.init()
        TapComplianceInternal.registerComplianceCallback { code, _ -> messages.add(code) }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun agreeAs(kid: String) {
        // The open id differs per kid, so each sign-in is a separate account; the dialog is found
        // by tag because startup shows it.
        TapTapLogin.signIn(TapTapAccount("open-$kid", AccessToken(kid, kid.replace("kid", "mac"))))
        TestSdk.idleUntil { activity.fragmentManager.findFragmentByTag("TapAuthorizationDialog") != null }
        val dialog = activity.fragmentManager.findFragmentByTag("TapAuthorizationDialog") as DialogFragment
        dialog.view!!.findViewById<View>(R.id.tv_agree_use_button).performClick()
    }

    @Test
    fun aVerifiedAdultPlaysWithTheMonitorBoundAndAUserWithNoTimeLeftIsStopped() {
        TapComplianceInternal.startup(activity, "player-1")
        agreeAs("kid-adult")
        // the monitor's first play log comes after the check's one
        TestSdk.idleUntil { TimingModel.isTiming && server.requests.count { it.path == "/anti-addiction/v1/play-log" } == 2 }
        // One 500, the verified age 18, and the holidays taken from the fetched config.
        assertEquals(listOf(500), messages)
        assertEquals(18, UserModel.getCurrentUser()!!.age)
        assertEquals(listOf("2026-10-01", "2026-12-25"), UserModel.holidaySet.sorted())
        assertTrue(TimingModel.isTiming)

        TapComplianceInternal.exit()
        // the same adult again: the cached token and age, no verification and no reminder
        TapComplianceInternal.startup(activity, "player-1")
        // Two more play logs bring the count to four: one from the check and one from the newly
        // bound monitor.
        TestSdk.idleUntil { TimingModel.isTiming && server.requests.count { it.path == "/anti-addiction/v1/play-log" } == 4 }
        // Exit adds 1000, and the restart adds another 500 without showing any dialog.
        assertEquals(listOf(500, 1000, 500), messages)
        assertEquals(18, UserModel.getCurrentUser()!!.age)
        assertNull(activity.fragmentManager.findFragmentByTag("TapAuthorizationDialog"))
        assertNull(activity.fragmentManager.findFragmentByTag("HealthReminderDialog"))

        TapComplianceInternal.exit()
        // A new player id needs authorization again; kid-tired is verified but has no time left,
        // so 1030 follows and the health reminder shows the server's rejection text.
        TapComplianceInternal.startup(activity, "player-2")
        agreeAs("kid-tired")
        TestSdk.idleUntil { (activity.fragmentManager.findFragmentByTag("HealthReminderDialog") as DialogFragment?)?.view != null }
        assertEquals(listOf(500, 1000, 500, 1000, 1030), messages)
        val reminder = activity.fragmentManager.findFragmentByTag("HealthReminderDialog") as DialogFragment
        assertEquals("当前时段无法游戏", reminder.view!!.findViewById<TextView>(R.id.tv_limit_tips).text.toString())
    }
}
