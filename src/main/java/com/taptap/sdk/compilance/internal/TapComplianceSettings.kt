/*
 * Keeps anti-addiction state in two forms: a real-name config held only in memory, and cached
 * tokens, age limit and configs stored as key-value pairs. Only the real-name cache goes to
 * KVUtil's default file; every other key goes to a per-user file named by getSPNameByUserId().
 * Writes run through runAsync and return a Job, but reads are synchronous, so a read made right
 * after a write may see the old value unless the caller waits on the Job. Configs are stored as
 * JSON through TapJson, and any encode or decode error is logged and treated as no value. The time
 * helpers check for holidays, count the seconds left in a nightly window, and fill the
 * remaining-time placeholder in alert text.
 */
package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import android.text.format.DateFormat
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import kotlinx.coroutines.Job
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Tap 防沉迷相关的设置选项。
 */
object TapComplianceSettings {

    /**
     * 本地策略
     */
    const val STRATEGY_LOCAL = "local"
    /**
     * 时间段模式
     */
    const val TIME_RANGE_MODE = "time_range"

    /**
     * 使用sp文件记录上次检测过的年龄
     */
    private const val SP_KEY_AGE_LIMIT = "age_limit"

    private const val SP_KEY_REAL_NAME_CONFIG = "realNameTipKey"

    /**
     * 使用sp文件记录上次获取过的access_token
     */
    private const val SP_KEY_USER_ACCESS_TOKEN = "access_token"

    /**
     * @see SP_KEY_USER_ACCESS_TOKEN 新版access_token使用的key，与旧版分开存储
     */
    private const val SP_KEY_USER_ACCESS_TOKEN_V2 = "access_token_v2"

    /**
     * 使用sp文件记录上次获取的用户防沉迷配置
     */
    private const val SP_USER_ANTI_CONFIG_KEY = "userAntiConfigKey"

    /**
     * Memory only: setRealNameConfig never persists it, and cacheRealNameConfig never updates it.
     */
    private var realNameConfig: RealNameConfig? = null

    fun getRealNameConfig(): RealNameConfig? = realNameConfig

    fun setRealNameConfig(realNameConfig: RealNameConfig?) {
        this.realNameConfig = realNameConfig
    }

    /**
     * If encoding fails, nothing is written, so the earlier cached value is kept.
     */
    fun cacheRealNameConfig(realNameConfig: RealNameConfig): Job = runAsync {
        val json = try {
            TapJson.json.encodeToString(realNameConfig)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", e = e)
            null
        } ?: return@runAsync
        KVUtil.putString(SP_KEY_REAL_NAME_CONFIG, json)
    }

    fun getCachedRealNameConfig(): RealNameConfig? {
        // Read from the default file rather than a per-user one, so this value is shared across
        // users.
        val jsonString = KVUtil.getString(SP_KEY_REAL_NAME_CONFIG) ?: return null
        return if (jsonString.isNullOrEmpty()) {
            null
        } else {
            try {
                TapJson.json.decodeFromString<RealNameConfig>(jsonString)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", e = e)
                null
            }
        }
    }

    /**
     * 缓存用户登录后的用户token
     */
    fun cacheAccessTokenV2(accessToken: String): Job = runAsync {
        // An empty token is ignored here, so this call cannot clear a token.
        if (accessToken.isEmpty()) {
            return@runAsync
        }
        KVUtil.putString(
            key = SP_KEY_USER_ACCESS_TOKEN_V2,
            value = accessToken,
            fileName = getSPNameByUserId()
        )
    }

    /**
     * 缓存用户实名认证后的年龄
     */
    fun cacheAgeLimit(ageLimit: Int): Job = runAsync {
        KVUtil.putInt(key = SP_KEY_AGE_LIMIT, value = ageLimit, fileName = getSPNameByUserId())
    }

    /**
     * getSPNameByUserId() reads the current user id at call time, so a value is found only while
     * the same user is current as when it was written.
     */
    fun getCachedAccessTokenV2(): String? {
        return KVUtil.getString(
            SP_KEY_USER_ACCESS_TOKEN_V2,
            "",
            getSPNameByUserId()
        )
    }

    /**
     * Pairs the token stored under the old key with the cached age; an age of -1 means none was
     * stored.
     */
    fun getCachedLegacyAccessToken(): Pair<String?, Int> {
        val age = KVUtil.getInt(SP_KEY_AGE_LIMIT, -1, getSPNameByUserId())
        val token = KVUtil.getString(SP_KEY_USER_ACCESS_TOKEN, "", getSPNameByUserId())
        return Pair(token, age)
    }

    /**
     * Takes an explicit userId, so it can clear a user other than the current one. Keys are set to
     * "" and -1 rather than removed.
     */
    fun clearLegacyCachedToken(userId: String) {
        KVUtil.putString(key = SP_KEY_USER_ACCESS_TOKEN, value = "", fileName = getSPNameByUserId(userId))
        KVUtil.putInt(SP_KEY_AGE_LIMIT, value = -1, fileName = getSPNameByUserId(userId))
    }

    fun clearAllCachedToken(userId: String) {
        KVUtil.putString(key = SP_KEY_USER_ACCESS_TOKEN, value = "", fileName = getSPNameByUserId(userId))
        KVUtil.putString(key = SP_KEY_USER_ACCESS_TOKEN_V2, value = "", fileName = getSPNameByUserId(userId))
        KVUtil.putString(key = SP_USER_ANTI_CONFIG_KEY, value = "", fileName = getSPNameByUserId(userId))
        KVUtil.putInt(SP_KEY_AGE_LIMIT, value = -1, fileName = getSPNameByUserId(userId))
    }

    /**
     * On an encoding failure an empty string is written, which wipes the earlier config;
     * getCachedUserAntiConfig then returns null.
     */
    fun cacheUserAntiConfig(config: UserAntiConfig): Job = runAsync {
        val configString = try {
            TapJson.json.encodeToString(config)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", e = e)
            null
        } ?: ""
        KVUtil.putString(key = SP_USER_ANTI_CONFIG_KEY, value = configString, fileName = getSPNameByUserId())
    }

    fun getCachedUserAntiConfig(): UserAntiConfig? {
        val cachedString = KVUtil.getString(SP_USER_ANTI_CONFIG_KEY, "", getSPNameByUserId()) ?: return null
        return if (cachedString.isNullOrEmpty()) {
            null
        } else {
            try {
                TapJson.json.decodeFromString<UserAntiConfig>(cachedString)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", e = e)
                null
            }
        }
    }

    /**
     * Formats the date in the device's default time zone, so a day matches only if holidaySet
     * holds the same yyyy-MM-dd string.
     */
    fun isHoliday(time: Long): Boolean {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateString = formatter.format(time)
        return UserModel.holidaySet.contains(dateString)
    }

    /**
     * Both bounds are set on the same calendar day as serverTime. For example, with start 22:00,
     * end 23:30 and serverTime 23:00, the result is 1800 seconds. Outside the window the result is
     * 0.
     */
    fun getTimeToNightStrict(nightStrictStartTime: String, nightStrictEndTime: String, serverTime: Long): Int {
        return try {
            val now = Date(serverTime)
            val formatToDay = SimpleDateFormat("yyyy-MM-dd")
            val formatToDate = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val dStr = formatToDay.format(now)
            val strictStartStr = "$dStr $nightStrictStartTime"
            val strictEndStr = "$dStr $nightStrictEndTime"
            // SimpleDateFormat.parse(String) throws on bad input, and the catch below turns that
            // into 0.
            val strictStartValue = formatToDate.parse(strictStartStr)?.time ?: 0L
            val strictEndValue = formatToDate.parse(strictEndStr)?.time ?: 0L
            if (serverTime >= strictStartValue && serverTime <= strictEndValue) {
                ((strictEndValue - serverTime) / 1000).toInt()
            } else {
                0
            }
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * Uses the device's default time zone and returns "" on any error.
     */
    fun getFullTime(timeInMillis: Long): String {
        return try {
            val date = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(timeInMillis))
            date.toString()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Below 60 the placeholder is filled with seconds, and 分钟 after it becomes 秒, so 45 gives
     * "45秒". From 60 up, minutes are rounded up, so 61 gives 2.
     */
    fun getRestTime(description: String, remainTime: Int): String {
        return if (remainTime < 60) {
            // The escaped "\$" matches the literal text "${remaining}" and is not string
            // interpolation.
            val index = description.indexOf("# \${remaining} #")
            if (index >= 0) {
                val subStr1 = description.substring(0, index)
                val subStr2 = description.substring(index)
                subStr1 + subStr2.replace("# \${remaining} #", remainTime.toString())
                    .replace("分钟", "秒")
            } else {
                description
            }
        } else {
            description.replace("# \${remaining} #", ceil(remainTime * 1.0 / 60).toInt().toString())
        }
    }


    /**
     * title 或 desc 为空时，根据 remainTime 使用本地配置的 title 和 description
     */
    fun generateAlertMessage(remainTime: Int, title: String?, desc: String?): Map<String, Any> {
        var validTitle = title
        var validContent = desc

        // If either value is empty, both are replaced, so a non-empty server title is dropped when
        // only desc is missing.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc)) {
            val timeRangeText = UserModel.getCurrentUserAntiConfig()?.local?.timeRange?.text
            // The reject text is used as it is, with no placeholder filled in.
            if (remainTime <= 0) {
                validTitle = timeRangeText?.reject?.title
                validContent = timeRangeText?.reject?.description
            } else {
                validTitle = timeRangeText?.allow?.title
                validContent = getRestTime(timeRangeText?.allow?.description ?: "", remainTime)
            }
        }

        // Missing local text becomes "", so neither value is ever null.
        return hashMapOf("title" to (validTitle ?: ""), "description" to (validContent ?: ""))
    }
}
