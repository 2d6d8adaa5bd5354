/*
 * Drives the compliance dialogs inside a Robolectric activity and checks what each button leads
 * to. The compliance callback registered in setUp and the authorization callback object both
 * append short tags to calls. Assertions can therefore compare the exact order of outcomes across
 * both sources. The show helper must come before any click or text lookup, because those helpers
 * dereference the fragment's view, which exists only after the fragment has been shown.
 */
package com.taptap.sdk.compilance

import android.app.Activity
import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import com.taptap.sdk.TestSdk
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.Prompt
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.RealNameText
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.compilance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compilance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComplianceDialogsTest {
    /**
     * Shared by every callback in this class; entries are tags such as "success 18", "manual true"
     * or "message 1001", so one list equality checks both content and order.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSdk.init()
        // Codes from the compliance callback land in the same list with a message prefix, so codes
        // reported by dialog buttons interleave with authorization outcomes.
        TapComplianceInternal.registerComplianceCallback { code, _ -> calls.add("message $code") }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * DialogFragment.show only commits a fragment transaction, so this waits until the Dialog
     * really shows; clicking earlier would reach a null view.
     */
    private fun <T : DialogFragment> show(dialog: T): T {
        dialog.show(activity.fragmentManager, "dialog")
        TestSdk.idleUntil { dialog.showing }
        return dialog
    }

    /**
     * False both before the Dialog exists and after dismissal, so it serves for waiting on display
     * and for checking that a dialog closed.
     */
    private val DialogFragment.showing get() = dialog?.isShowing == true

    /**
     * Throws if the fragment has no view yet; the id must exist in the dialog's layout.
     */
    private fun DialogFragment.click(id: Int) = view!!.findViewById<View>(id).performClick()

    private fun DialogFragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    /**
     * Turns each authorization outcome into a tag; success records the age limit from the returned
     * state, so a verified adult appears as "success 18".
     */
    private val authorization = object : ComplianceAuthorizationCallback {
        override fun onCloseRealName() { calls.add("closed") }
        override fun goToRealNameManual(fromTapTap: Boolean) { calls.add("manual $fromTapTap") }
        override fun onRealNameSuccess(identifyState: IdentityVerifyState) { calls.add("success ${identifyState.ageLimit}") }
        override fun goToUnderReview() { calls.add("review") }
    }

    /** Agrees with [kid] signed in (none for null) and waits for the outcome. */
    private fun agreeAs(kid: String?): TapAuthorizationDialog {
        // A null kid signs nobody in; otherwise the token pairs the kid with a mac made by
        // replacing "kid" with "mac", e.g. kid-adult gives mac-adult.
        TapTapLogin.signIn(kid?.let { TapTapAccount("open", AccessToken(it, it.replace("kid", "mac"))) })
        val dialog = show(TapAuthorizationDialog.newInstance(false, true, authorization))
        // Cleared after showing, so only what the agree click produces remains to be asserted.
        calls.clear()
        dialog.click(R.id.tv_agree_use_button)
        // Returns once at least one entry exists, so the caller's assertions see the first outcome
        // of the click.
        TestSdk.idleUntil { calls.isNotEmpty() }
        return dialog
    }

    @Test
    fun authorizationOutcomesReachTheCallbackAndCloseTheDialogButForReview() {
        // An adult verifies: the dialog closes and the age limit 18 reaches the callback.
        assertFalse(agreeAs("kid-adult").showing)
        assertEquals(listOf("success 18"), calls)
        // Waiting is the one outcome where the dialog stays open, and its agree button is made
        // unclickable so it cannot be tapped again.
        val waiting = agreeAs("kid-waiting")
        assertEquals(listOf("review"), calls)
        assertTrue(waiting.showing)
        assertFalse(waiting.view!!.findViewById<View>(R.id.tv_agree_use_button).isClickable)
        assertFalse(agreeAs("kid-rejected").showing)
        assertEquals(listOf("manual true"), calls)
        // With nobody signed in, the click still ends in the manual route with true, and no
        // loading dialog is left behind.
        agreeAs(null)
        assertEquals(listOf("manual true"), calls)
        assertEquals(null, activity.fragmentManager.findFragmentByTag("ComplianceLoadingDialog"))

        // the player declines: a toast, the dialog stays and agree may be tapped again
        TapTapLogin.declined = true
        val declined = show(TapAuthorizationDialog.newInstance(false, true, authorization))
        declined.click(R.id.tv_agree_use_button)
        // Reset right after the click, before any assertion, so a failing check cannot leave the
        // declined flag set.
        TapTapLogin.declined = false
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast())
        assertTrue(declined.showing && declined.view!!.findViewById<View>(R.id.tv_agree_use_button).isClickable)
        declined.dismiss()

        // The close icon records "closed" and disagree records "manual false"; both are appended
        // after the "manual true" still in calls from the unsigned agree.
        show(TapAuthorizationDialog.newInstance(false, true, authorization)).click(R.id.iv_close)
        show(TapAuthorizationDialog.newInstance(false, true, authorization)).click(R.id.tv_disagree_use_button)
        assertEquals(listOf("manual true", "closed", "manual false"), calls)
    }

    @Test
    fun healthReminderShowsItsTextsAndItsButtonsReachTheirActions() {
        // Reminder actions go into the same calls list, so their order can be checked against the
        // compliance codes.
        val reminder = object : HealthReminderCallback {
            override fun checkPending() { calls.add("pending") }
            override fun enterGame() { calls.add("enter") }
        }
        // Code 1004 with a plain title: the HTML description is rendered, so only its text "left"
        // is shown, and the switch account button stays hidden.
        val limited = show(HealthReminderDialog.newInstance(1004, "title", "<b>left</b>", "go", reminderCallback = reminder))
        assertEquals("title", limited.text(R.id.tv_title))
        assertEquals("left", limited.text(R.id.tv_limit_tips))
        assertEquals(View.GONE, limited.view!!.findViewById<View>(R.id.tv_switch_account_button).visibility)
        limited.click(R.id.tv_function_button)

        // For code 1002 the title and button label come from the cached real-name config's
        // authWaiting prompt, not from the arguments, which are passed as "ignored" to show this.
        TapComplianceSettings.setRealNameConfig(RealNameConfig(RealNameText(authWaiting = Prompt("wait", "in review", null, "check"))))
        val pending = show(HealthReminderDialog.newInstance(1002, "ignored", "ignored", "ignored", reminderCallback = reminder))
        assertEquals("wait", pending.text(R.id.tv_title))
        assertEquals("check", pending.text(R.id.tv_function_button))
        assertEquals(View.VISIBLE, pending.view!!.findViewById<View>(R.id.tv_switch_account_button).visibility)
        pending.click(R.id.tv_function_button)
        // With no reminder callback, the 1001 dialog's switch account button reports code 1001
        // through the compliance callback, giving the final order enter, pending, message 1001.
        show(HealthReminderDialog.newInstance(1001, "t", "d", "exit")).click(R.id.tv_switch_account_button)
        assertEquals(listOf("enter", "pending", "message 1001"), calls)

        // The same 1001 dialog hides the switch account button once showSwitchAccount is false.
        TapComplianceInternal.showSwitchAccount = false
        val noSwitch = show(HealthReminderDialog.newInstance(1001, "t", "d", "exit"))
        assertEquals(View.GONE, noSwitch.view!!.findViewById<View>(R.id.tv_switch_account_button).visibility)
    }

    @Test
    fun loadingShowsUncancelableAndIsDismissed() {
        // The loading dialog is found through its fragment tag ComplianceLoadingDialog.
        ComplianceUIHelper.showLoading(activity)
        val loading = activity.fragmentManager.findFragmentByTag("ComplianceLoadingDialog") as DialogFragment
        TestSdk.idleUntil { loading.showing }
        assertTrue(loading.showing)
        assertFalse(shadowOf(loading.dialog).isCancelable)
        ComplianceUIHelper.dismissLoading()
        // Waits on isAdded rather than on showing, so the fragment must also be removed from the
        // manager, not just hidden.
        TestSdk.idleUntil { !loading.isAdded }
        assertFalse(loading.showing)
    }
}
