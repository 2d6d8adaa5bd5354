/*
 * Robolectric tests that drive the moment web page and the dialogs around it inside a real resumed
 * Activity. Each test opens the page with Moment.openTapMoment, then idles the main looper so the
 * fragment transaction commits. It then finds the MomentDialog fragment by its tag and inspects
 * its WebView, the JavaScript interface, the WebViewClient, or the alert, bottom-sheet and
 * network-error dialogs that these spawn. The calls list records broadcast actions and dialog
 * callbacks in order, and the assertions compare it against the exact sequence expected.
 */
package com.taptap.sdk.moment

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.taptap.sdk.TestSdk
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.http.TapNetApi
import com.taptap.sdk.moment.legacy.entity.MomentComponent
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.moment.legacy.widget.dialog.Alert
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet
import com.taptap.sdk.moment.legacy.widget.dialog.MomentDialog
import com.taptap.sdk.moment.legacy.widget.dialog.NetworkErrorDialog
import com.taptap.sdk.moment.legacy.widget.dialog.SecurityJumpAlert
import com.taptap.sdk.moment.model.PublishMetaData
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MomentDialogsTest {
    /**
     * Holds, in arrival order, the broadcast actions and callback names that the assertions
     * compare. JUnit builds a fresh test instance per test, so the list starts empty every time.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSdk.init()
        // setup() takes the activity through create, start and resume. The page fragments are then
        // looked up in this activity's fragmentManager.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Query values on the page URL are URL-safe Base64, so this turns "?entry=" or "?to=" payloads
     * back into readable text.
     */
    private fun decode(text: String) = String(Base64.decode(text, Base64.URL_SAFE))

    /**
     * Fragment commits and dialog shows are posted to the paused main looper, so nothing appears
     * until this runs the queued tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives null when no page fragment is currently added.
     */
    private fun momentDialog() = activity.fragmentManager.findFragmentByTag("MomentDialog") as MomentDialog?

    private fun open(type: Int, mediaData: String?): String {
        // Dismisses any page still open, so that the lookup after idling sees the fragment for
        // this call's type.
        momentDialog()?.dismiss()
        Moment.openTapMoment(type, Moment.idToJSONObject(mediaData))
        idle()
        // The !! fails the test when no page opened or when its arguments carry no url_extra
        // string.
        return momentDialog()!!.arguments.getString("url_extra")!!
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null when the tree has none.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    @Test
    fun openTapMomentLoadsThePageWithTheUrlExtraOfItsType() {
        SimpleLocalBroadcastManager.getInstance().registerReceiver { action, _ -> calls.add(action) }
        // The common type adds nothing after the page path.
        assertEquals("", open(MomentComponent.COMMON.type, "scene-1"))
        val webView = momentDialog()!!.view as WebView
        assertEquals(TapNetApi.baseUrl + MomentDialog.PAGE_PATH, shadowOf(webView).lastLoadedUrl)
        // Opening the page sends exactly one appear action through the local broadcast manager.
        assertEquals(listOf("appear.moment.taptap.action"), calls)

        val scene = open(MomentComponent.SCENE.type, "scene-1")
        // For the scene type, the extra is "?entry=" followed by the Base64 of the id, so
        // "scene-1" decodes back unchanged.
        assertEquals("scene-1", decode(scene.removePrefix("?entry=")))
        assertEquals(TapNetApi.baseUrl + MomentDialog.PAGE_PATH + scene, shadowOf(momentDialog()!!.view as WebView).lastLoadedUrl)

        // The user-center type carries a Base64 deep link after "?to="; the user id inside it is
        // itself Base64-encoded as openId.
        val link = decode(open(MomentComponent.USER_CENTER.type, "42").removePrefix("?to="))
        assertTrue(link, link.startsWith("itkMoments://forum/user_center?"))
        assertTrue(link, "from=sdk" in link && "openId=" + Base64.encodeToString("42".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) in link)
        // Re-initialising with 1 as the second argument changes the scheme that the message-center
        // link starts with. A null id is accepted for that type.
        TapMomentInternal.init("client-1", 1)
        assertTrue(decode(open(MomentComponent.MESSAGE_CENTER.type, null).removePrefix("?to=")).startsWith("itkmomentsintl://forum/message_center"))

        momentDialog()!!.dismiss()
        idle()
        // An unknown type string, a finished activity and a destroyed second activity follow. None
        // of them opens a page or sends a broadcast, so the count stays at the four opens above.
        TapTapMomentPlatform.showMomentDialog(Bundle().apply { putString("type", "other") })
        activity.finish()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        Moment.openTapMoment(MomentComponent.COMMON.type)
        idle()
        assertNull(momentDialog())
        assertEquals(4, calls.size)
        // started from an activity that the tracker never saw resume
        TapTapSdk.init(activity, TapTapSdkOptions("client-1", 0))
        Moment.openTapMoment(MomentComponent.COMMON.type)
        idle()
        // Once TapTapSdk.init is handed the activity directly, the page opens and shows again.
        assertTrue(momentDialog()!!.isShowing)
    }

    @Test
    fun thePageServesThePublishDataAndHandlesLinksErrorsAndLongPresses() {
        // Ten zero bytes are enough for the picker to describe the file.
        val image = File(activity.cacheDir, "pic.png").apply { writeBytes(ByteArray(10)) }
        Moment.openTapMoment(MomentComponent.COMMON.type, null, Moment.videoMetaDataToJSONObject(PublishMetaData("hi", listOf(image.path))))
        idle()
        val webView = momentDialog()!!.view as WebView
        // The page's JavaScript bridge is the MomentDialog fragment itself, registered under
        // JS_INTERFACE.
        val page = shadowOf(webView).getJavascriptInterface(MomentDialog.JS_INTERFACE) as MomentDialog
        val described = JSONObject(page.getData()).getJSONArray("images").getJSONObject(0)
        // Reading 4 bytes from offset 0 of the zero-filled file gives Base64 of four zero bytes,
        // which is "AAAAAA==".
        assertEquals("AAAAAA==", page.getFileData(described.getString("id"), 0, 4))
        val client = shadowOf(webView).webViewClient
        assertEquals("image/png", client.shouldInterceptRequest(webView, described.getString("path")).mimeType)
        assertNull(client.shouldInterceptRequest(webView, TapNetApi.baseUrl + "/files/moment.png"))

        // A page under the base URL's /moment/v1/ loads in place and shows no jump alert. An
        // outside URL is blocked and handed to a SecurityJumpAlert with the URI as an argument.
        assertFalse(client.shouldOverrideUrlLoading(webView, TapNetApi.baseUrl + "/moment/v1/other"))
        idle()
        assertNull(activity.fragmentManager.findFragmentByTag("SecurityJumpAlert"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/x"))
        idle()
        assertEquals(Uri.parse("https://example.com/x"), activity.fragmentManager.findFragmentByTag("SecurityJumpAlert").arguments.get("uri"))

        val imageUrl = TapNetApi.baseUrl + "/files/moment.png"
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, imageUrl))
        // A long press on an image anchor is consumed and offers the bottom sheet for that image.
        assertTrue(shadowOf(webView).onLongClickListener.onLongClick(webView))
        idle()
        assertTrue((activity.fragmentManager.findFragmentByTag(BottomSheet.TAG) as DialogFragment).dialog!!.isShowing)

        // A connection error on the page URL raises the network-error dialog; clicking its first
        // child closes the whole moment page.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", TapNetApi.baseUrl + MomentDialog.PAGE_PATH)
        val error = ShadowDialog.getLatestDialog() as NetworkErrorDialog
        (error.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        idle()
        assertFalse(TapTapMomentPlatform.isShowing())
    }

    @Test
    fun closeWithConfirmWaitsForTheMomentPageThenConfirmClosesIt() {
        Moment.openTapMoment(MomentComponent.COMMON.type)
        Moment.closeMomentWithConfirmDialog { Alert.newInstance("Leave?", "Close the page") }
        // The request is queued behind the page's own commit, so the alert exists only after the
        // looper runs.
        assertNull(activity.fragmentManager.findFragmentByTag(Alert.TAG))
        idle()
        val alert = activity.fragmentManager.findFragmentByTag(Alert.TAG) as Alert
        assertTrue(alert.dialog!!.isShowing)
        // The page stays open while the confirmation is shown.
        assertTrue(TapTapMomentPlatform.isShowing())
        alert.view!!.withText("Close the page")!!
        // The confirm button closes both the page and the alert.
        alert.view!!.withText("确定")!!.performClick()
        idle()
        assertFalse(TapTapMomentPlatform.isShowing())
        assertFalse(alert.isAdded)

        Moment.openTapMoment(MomentComponent.COMMON.type)
        idle()
        // Without a dialog factory the page closes at once, with no confirmation and no idling
        // needed.
        Moment.closeMomentWithConfirmDialog()
        assertFalse(TapTapMomentPlatform.isShowing())
    }

    @Test
    fun securityJumpAlertShortensTheUriAndConfirmOpensIt() {
        // The URI is 60 characters long (20 for the host part plus 40), so the message shows its
        // first 42 characters followed by "...".
        val uri = Uri.parse("https://example.com/" + "a".repeat(40))
        val alert = SecurityJumpAlert()
        alert.show(activity.fragmentManager, uri)
        idle()
        val message = alert.view!!.findViewById<TextView>(com.taptap.sdk.moment.R.id.tv_alert_content).text.toString()
        assertEquals("即将打开 ${uri.toString().substring(0, 42)}...，是否继续？", message)
        assertEquals("即将离开", alert.view!!.findViewById<TextView>(com.taptap.sdk.moment.R.id.tv_alert_title).text.toString())
        // Confirming starts an ACTION_VIEW intent for the full URI and removes the alert.
        alert.view!!.withText("确定")!!.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(uri, started.data)
        assertFalse(alert.isAdded)
    }

    @Test
    fun networkErrorDialogClosesAndRetriesOnlyWhenConnected() {
        val callback = object : NetworkErrorDialog.RefreshCallback {
            override fun onRefresh() { calls.add("refresh") }
            override fun onClose() { calls.add("close") }
        }
        fun showDialog() = NetworkErrorDialog(activity, false, callback).apply { show(); idle() }
        // The dialog's own layout is the first child of the content frame; its first child is the
        // close control.
        fun NetworkErrorDialog.root() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val closed = showDialog()
        // Closing records "close" and dismisses the dialog.
        closed.root().getChildAt(0).performClick()
        assertFalse(closed.isShowing)

        val offline = showDialog()
        val hint = offline.root().withText("加载失败，点击重试")!!
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, a retry hides the hint row within 500 ms. The row is visible
        // again by 5.5 s, and the dialog stays open.
        connectivity.setActiveNetworkInfo(null)
        hint.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.INVISIBLE, (hint.parent as View).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(View.VISIBLE, (hint.parent as View).visibility)
        assertTrue(offline.isShowing)

        connectivity.setActiveNetworkInfo(network)
        // Once connected, two quick taps give a single "refresh" and dismiss the dialog, so the
        // list holds one close and one refresh.
        repeat(2) { hint.performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(offline.isShowing)
        assertEquals(listOf("close", "refresh"), calls)
        // a retry closed before its check runs refreshes nothing
        val retried = showDialog()
        retried.root().withText("加载失败，点击重试")!!.performClick()
        retried.root().getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Only one more "close" is recorded.
        assertEquals(listOf("close", "refresh", "close"), calls)
    }
}
