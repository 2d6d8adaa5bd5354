/*
 * Checks TapComplianceSettings's per-user caches and its time and text rules. Every cache is keyed
 * by the current TapComplianceInternal.userId, set in setUp, and lives in the preferences file
 * named by getSPNameByUserId. That is why the KVUtil writes below land where the legacy token
 * getter reads. The shared config supplies one holiday plus the allow and reject texts that
 * generateAlertMessage falls back to.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.TestSdk
import com.taptap.sdk.compilance.bean.Prompt
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.RealNameText
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.getSPNameByUserId
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceSettingsTest {
    private val config = TapJson.json.decodeFromString(UserAntiConfig.serializer(), """{"local": {"time_range": {
        "holidays": ["2026-10-01"], "text": {"allow": {"title": "allow", "description": "还剩 # ${'$'}{remaining} # 分钟"},
        "reject": {"title": "reject", "description": "no play"}}}}}""")

    @Before
    fun setUp() {
        TestSdk.init()
        // Fixes which per-user file every cache call below reads and writes.
        TapComplianceInternal.userId = "user-1"
    }

    @Test
    fun cachesKeepEachUsersTokenAndConfigInItsOwnFile() {
        val realName = RealNameConfig(RealNameText(tapAuth = Prompt("t", "d", "no", "yes")))
        // Each cache call returns a job that is joined, so the reads below see every write.
        runBlocking {
            TapComplianceSettings.cacheRealNameConfig(realName).join()
            TapComplianceSettings.cacheUserAntiConfig(config).join()
            TapComplianceSettings.cacheAccessTokenV2("token-1").join()
            // Caching an empty token after token-1 leaves token-1 in place, as the read below
            // shows.
            TapComplianceSettings.cacheAccessTokenV2("").join()
        }
        assertEquals(realName, TapComplianceSettings.getCachedRealNameConfig())
        assertEquals(config, TapComplianceSettings.getCachedUserAntiConfig())
        assertEquals("token-1", TapComplianceSettings.getCachedAccessTokenV2())
        // With nothing stored, the legacy pair is an empty token and age -1.
        assertEquals("" to -1, TapComplianceSettings.getCachedLegacyAccessToken())
        KVUtil.putString("access_token", "legacy", getSPNameByUserId())
        KVUtil.putInt("age_limit", 16, getSPNameByUserId())
        assertEquals("legacy" to 16, TapComplianceSettings.getCachedLegacyAccessToken())

        // Clearing the legacy entry keeps the V2 token; clearing everything for another user id
        // leaves user-1 untouched, and clearing for user-1 also drops the cached config.
        TapComplianceSettings.clearLegacyCachedToken("user-1")
        assertEquals("" to -1, TapComplianceSettings.getCachedLegacyAccessToken())
        assertEquals("token-1", TapComplianceSettings.getCachedAccessTokenV2())
        TapComplianceSettings.clearAllCachedToken("user-2")
        assertEquals("token-1", TapComplianceSettings.getCachedAccessTokenV2())
        TapComplianceSettings.clearAllCachedToken("user-1")
        assertEquals("", TapComplianceSettings.getCachedAccessTokenV2())
        assertNull(TapComplianceSettings.getCachedUserAntiConfig())

        // The file name embeds the user id's MD5 as 32 lowercase hex digits, zero-padded by %032x;
        // an empty id gives the bare suffix.
        val md5 = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest("user-1".toByteArray())))
        assertEquals("[hex=$md5]_timing_file_suffix", getSPNameByUserId())
        assertEquals("timing_file_suffix", getSPNameByUserId(""))
    }

    @Test
    fun timeRulesForHolidaysNightLimitAndRestTime() {
        UserModel.updateUserAntiConfig(config)
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Only the date counts: any time on 2026-10-01 matches the config's holiday.
        assertTrue(TapComplianceSettings.isHoliday(day.parse("2026-10-01 12:00")!!.time))
        assertFalse(TapComplianceSettings.isHoliday(day.parse("2026-10-02 12:00")!!.time))

        val at2230 = day.parse("2026-10-01 22:30")!!.time
        // At 22:30 in a 22:00 to 23:00 window, 30 minutes remain, which is 1800 seconds; after the
        // window, or with unparsable times, the result is 0.
        assertEquals(1800, TapComplianceSettings.getTimeToNightStrict("22:00", "23:00", at2230))
        assertEquals(0, TapComplianceSettings.getTimeToNightStrict("20:00", "21:00", at2230))
        assertEquals(0, TapComplianceSettings.getTimeToNightStrict("late", "", at2230))

        // The # marks enclose the placeholder; under 60 seconds the count stays in seconds and
        // every 分钟 in the text becomes 秒, even outside the marks. 61 seconds rounds up to 2
        // minutes, and text without marks is returned unchanged.
        val text = "共 # \${remaining} # 分钟，还剩分钟"
        assertEquals("共 30 秒，还剩秒", TapComplianceSettings.getRestTime(text, 30))
        assertEquals("共 2 分钟，还剩分钟", TapComplianceSettings.getRestTime(text, 61))
        assertEquals("无占位分钟", TapComplianceSettings.getRestTime("无占位分钟", 30))

        // A null or empty title or description makes the message come from the config: reject
        // texts at 0 seconds, otherwise allow texts with the minutes filled in (120 gives 2). When
        // both are given, they are used unchanged.
        assertEquals(mapOf("title" to "reject", "description" to "no play"), TapComplianceSettings.generateAlertMessage(0, "given", ""))
        assertEquals(mapOf("title" to "allow", "description" to "还剩 2 分钟"), TapComplianceSettings.generateAlertMessage(120, null, "given"))
        assertEquals(mapOf("title" to "t", "description" to "d"), TapComplianceSettings.generateAlertMessage(0, "t", "d"))
    }

    @Test
    fun complianceOptionsPrintAsJson() {
        // Both option flags appear by name in the JSON form.
        assertEquals("""{"showSwitchAccount":true,"useAgeRange":false}""", TapTapComplianceOptions(true, false).toString())
    }
}
