/*
 * Robolectric tests for the moment helpers, each covering one helper on its own. These are the
 * publish-data and id JSON builders, the notice request, the FilePicker that describes files for
 * the page and serves their bytes, and the content-URI path resolver. They also cover the image
 * download, the long-press save sheet, and the single-receiver broadcast manager. Network tests
 * hit the test server at TapNetApi.baseUrl and wait for their callbacks with TestSdk.idleUntil.
 */
package com.taptap.sdk.moment

import android.app.Activity
import android.app.DialogFragment
import android.database.CursorIndexOutOfBoundsException
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.TestSdk
import com.taptap.sdk.kit.internal.http.TapNetApi
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.legacy.utils.LongClickHandler
import com.taptap.sdk.moment.legacy.utils.NetSaveImageHelper
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.widget.FilePicker
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet
import com.taptap.sdk.moment.model.PublishMetaData
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

@RunWith(RobolectricTestRunner::class)
class MomentHelpersTest {
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var image: File
    /**
     * These are the same bytes the test server returns for /files/moment.png; the download test
     * compares against them.
     */
    private val imageBytes = javaClass.getResource("/files/moment.png")!!.readBytes()

    @Before
    fun setUp() {
        TestSdk.init()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The file holds bytes 0 to 99, so every byte equals its own offset, which makes sliced
        // reads easy to check.
        image = File(activity.cacheDir, "pic.png").apply { writeBytes(ByteArray(100) { it.toByte() }) }
    }

    /**
     * Same encoding as the picker's names and titles: URL-safe, without line breaks.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    @Test
    fun publishDataKeepsValidPathsAndIdsBecomeJson() {
        // Paths to missing files are dropped. When no video path survives, the video_paths key is
        // left out entirely.
        val data = Moment.videoMetaDataToJSONObject(PublishMetaData("hello", listOf(image.path, "/missing.png"), listOf("/missing.mp4")))
        assertEquals(JSONArray().put(image.path).toString(), data.getJSONArray("image_paths").toString())
        assertFalse(data.has("video_paths"))
        // Empty content is kept as an empty string, and a null id gives no JSON object at all.
        assertEquals("", Moment.videoMetaDataToJSONObject(PublishMetaData("")).getString("content"))
        assertEquals("""{"id":"7"}""", Moment.idToJSONObject("7").toString())
        assertNull(Moment.idToJSONObject(null))
    }

    @Test
    fun noticeDataComesFromTheServerAndAFailureStaysInTheResult() = runBlocking {
        assertEquals(NoticeInfo("新动态", "社区有 3 条新动态"), Moment.getNoticeData().getOrThrow())
        TapMomentInternal.init("client-without-notice", 0)
        // The server's 404 comes back inside the Result as a TapTapException rather than being
        // thrown.
        assertEquals(404, (Moment.getNoticeData().exceptionOrNull() as TapTapException).code)
    }

    @Test
    fun filePickerDescribesFilesAndServesTheirData() {
        val picker = FilePicker(JSONObject().put("image_paths", JSONArray().put(image.path)).put("title", "标题").toString())
        val described = picker.data.getJSONArray("images").getJSONObject(0)
        val id = described.getString("id")
        // Ids are 32 uppercase hex characters.
        assertTrue(id.matches(Regex("[0-9A-F]{32}")))
        assertEquals(base64("pic.png"), described.getString("name"))
        assertEquals("image/png", described.getString("type"))
        assertEquals("moment://$id", described.getString("path"))
        assertEquals(100, described.getInt("size"))
        assertEquals(base64("标题"), picker.data.getString("title"))
        // With image_paths given as a plain string, the resulting data has no content key.
        assertFalse(FilePicker("""{"image_paths": "one", "content": "c"}""").data.has("content"))

        // Asking for 50 bytes at offset 80 of the 100-byte file returns only the 20 bytes 80 to
        // 99.
        assertArrayEquals(ByteArray(20) { (80 + it).toByte() }, Base64.decode(picker.getFileData(id, 80, 50), 0))
        // An unknown id still yields bytes 0, 1, 2, the same as the start of the one image.
        assertArrayEquals(ByteArray(3) { it.toByte() }, Base64.decode(picker.getFileData("unknown", 0, 3), 0))
        assertEquals("image/png", picker.generateWebResponse("moment://$id").mimeType)
        assertNull(picker.generateWebResponse("https://host/$id"))
        val video = FilePicker(JSONObject().put("video_paths", JSONArray().put(File(activity.cacheDir, "a.txt").apply { writeText("v") }.path)).toString())
        // A .txt file listed as a video gets no local response.
        assertNull(video.generateWebResponse("moment://" + video.data.getJSONArray("videos").getJSONObject(0).getString("id")))
    }

    @Test
    fun validPathsResolveAbsoluteFileAndContentUris() {
        val shared = Uri.parse("content://com.example.gallery/images/1")
        val resolver = shadowOf(activity.contentResolver)
        // a cursor with one row naming the file, or (null) none; reading a missing row throws
        fun cursor(name: String?) = object : BaseCursor() {
            private val columns = listOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
            override fun getColumnIndex(columnName: String) = columns.indexOf(columnName)
            override fun moveToFirst() = name != null
            override fun getString(columnIndex: Int) = if (name == null) throw CursorIndexOutOfBoundsException(0, 0) else if (columnIndex == 1) name else null
            override fun isClosed() = false
            override fun close() {}
        }
        resolver.setCursor(shared, cursor("shared.png"))
        resolver.registerInputStream(shared, ByteArrayInputStream(imageBytes))
        val noRow = Uri.parse("content://com.example.gallery/images/2")
        resolver.setCursor(noRow, cursor(null))
        val paths = FilePicker.getFileValidPathArray(arrayOf(image.path, "file://${image.path}", shared.toString(), "/missing", "ftp://host/a", noRow.toString()), activity)
        val copy = File(activity.cacheDir, "shared.png")
        assertEquals(JSONArray().put(image.path).put(image.path).put(copy.absolutePath).toString(), paths.toString())
        assertArrayEquals(imageBytes, copy.readBytes())
        // An empty input gives null rather than an empty array.
        assertNull(FilePicker.getFileValidPathArray(arrayOf(), activity))
    }

    @Test
    fun downloadedImageTakesTheSuffixOfItsHeader() {
        NetSaveImageHelper.download(activity, TapNetApi.baseUrl + "/files/moment.png") { success, file ->
            calls.add("$success ${file.name.endsWith(".png")} ${Looper.myLooper() == Looper.getMainLooper()}")
            assertArrayEquals(imageBytes, file.readBytes())
        }
        TestSdk.idleUntil { calls.isNotEmpty() }
        assertEquals(listOf("true true true"), calls)
    }

    @Test
    fun longClickOnAnImageOffersToSaveItIntoTheGallery() {
        // Type 2 offers no sheet, and no callback is given.
        LongClickHandler.newInstance(JSONObject().put("type", 2), null).handler(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.fragmentManager.findFragmentByTag(BottomSheet.TAG))

        val data = JSONObject().put("type", 1).put("data", TapNetApi.baseUrl + "/files/moment.png")
        // Type 1 with an image URL offers a single "保存图片" entry. Clicking it saves one row into
        // the external images table, reports true, and removes the sheet.
        LongClickHandler.newInstance(data) { calls.add("finally $it") }.handler(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.fragmentManager.findFragmentByTag(BottomSheet.TAG) as DialogFragment
        val item = (sheet.view as ViewGroup).getChildAt(0) as TextView
        assertEquals("保存图片", item.text.toString())
        item.performClick()
        TestSdk.idleUntil { calls.isNotEmpty() }
        assertEquals(listOf("finally true"), calls)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.single().uri)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun broadcastManagerHoldsOneReceiver() {
        val manager = SimpleLocalBroadcastManager.getInstance()
        manager.registerReceiver { action, extras -> calls.add("first $action $extras") }
        // A second registration replaces the first, so only "second" lines appear. Broadcasts
        // without extras pass an empty map, and after unregistering, "c" reaches no one.
        manager.registerReceiver { action, extras -> calls.add("second $action $extras") }
        manager.sendBroadcast("a")
        manager.sendBroadcast("b", mapOf("k" to "v"))
        manager.unRegisterReceiver()
        manager.sendBroadcast("c")
        assertEquals(listOf("second a {}", "second b {k=v}"), calls)
    }
}
