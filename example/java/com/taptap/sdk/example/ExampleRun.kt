/*
 * Drives the game activity under Robolectric against a local test server. It signs in a minor
 * account, builds the activity and taps through the authorization and reminder dialogs. It then
 * opens and closes the moment page, reads notice data, logs an event and prints everything the
 * server received. Each step waits by idling the main looper until its condition holds or ten
 * seconds pass.
 */
package com.taptap.sdk.example

import android.app.DialogFragment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example game on Robolectric, the host here: the stand-in server, a player signed in
 * on the device, and the player's taps on the SDK's dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Polls done and idles the main looper between tries, so posted dialog transactions and
     * callbacks run. After 10 000 ms it returns without failing, so a condition that never holds
     * only shows up in later steps.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets work on other threads make progress between idles.
            Thread.sleep(20)
        }
    }

    private fun ExampleGameActivity.tap(tag: String, button: Int) {
        // Waits for the dialog's view, because show commits the fragment later. The button id must
        // exist in that dialog's layout, or findViewById returns null and the click throws.
        waitFor { (fragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view != null }
        (fragmentManager.findFragmentByTag(tag) as DialogFragment).view!!.findViewById<View>(button).performClick()
    }

    @Test
    fun run() {
        val server = StandInServer().start()
        // The account is signed in before the activity starts, so TapTapLogin.authorize has an
        // account to answer with.
        TapTapLogin.signIn(TapTapAccount("open-minor", AccessToken("kid-minor", "mac-minor")))
        // setup takes the activity through create, start and resume, so init, callback
        // registration and startup all run here.
        val controller = Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        val game = controller.get()
        // The tag matches the one verify uses when it shows the authorization dialog.
        game.tap("TapAuthorizationDialog", R.id.tv_agree_use_button)
        game.tap("HealthReminderDialog", R.id.tv_function_button)
        // IdentityVerifyApi.checkPlay posts to this path, so the wait ends once the play check
        // reaches the server.
        waitFor { server.requests.any { it.path == "/anti-addiction/v1/play-log" } }

        game.openMoment()
        waitFor { game.fragmentManager.findFragmentByTag("MomentDialog")?.view != null }
        // The cast requires the moment dialog's root view to be a WebView. The shadow then reports
        // the last URL it loaded.
        println("moment page: " + shadowOf(game.fragmentManager.findFragmentByTag("MomentDialog").view as WebView).lastLoadedUrl)
        game.closeMoment()

        // runBlocking is needed because notice is a suspend function. The printed value is the
        // whole Result, success or failure.
        println("notice: " + runBlocking { game.notice() })
        game.logLevelUp()
        // Waits for the flush, which is sent from the event executor rather than this thread.
        waitFor { server.events.isNotEmpty() }
        // Destroying the activity runs onDestroy, which calls exit.
        controller.pause().stop().destroy()

        server.requests.forEach { println("server got ${it.method} ${it.path} ${it.query}") }
        server.events.forEach { println("server event $it") }
        server.stop()
    }
}
