/*
 * Collects analytics events and queues them for sending. initialize runs only once: it stores the
 * context and options, fills the general parameters, starts a region-specific identifier lookup
 * and starts the play-duration tracker. logEventInner checks initialization on the caller's
 * thread, then builds a TapEventBean on TapEventQueue's executor and adds it to TapEventQueue;
 * flush hands off to the same queue. The user id, common properties and dynamic-property provider
 * are shared with the builders, and writes to them hold LOCK. Most public calls throw
 * TapSdkNotInitializedException until initialize has run.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.db.event.TapEventQueue
import com.taptap.sdk.db.event.iap.InAppPurchaseManager
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.playgame.TapPlayGameDurationTracker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object TapEventLogger : KoinComponent {
    private const val TAG = "TapEventLogger"

    /**
     * Set once in initialize. The builders read region, clientId and overrideBuiltInParameters
     * from it, and setAutoEventEnable reads autoIAPEventEnabled.
     */
    lateinit var sdkOptions: TapTapSdkOptions
    internal lateinit var applicationContext: Context
    /**
     * Becomes true on the first initialize. A later initialize call returns at once and keeps the
     * first context and options.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Holds the last value applied, so setAutoEventEnable can skip calls that change nothing.
     */
    private val autoEventEnable = AtomicBoolean(false)
    /**
     * Filled in place once by initGeneralParameter, then copied into the nested properties of
     * every track event.
     */
    private val generalParameter: JSONObject = JSONObject()
    /**
     * Created when the object loads, so every track event in this process carries the same
     * session_uuid.
     */
    private val sessionUUID = UUID.randomUUID().toString()
    private val commonProperties = JSONObject()
    /**
     * A null value means no provider. Track events read it under LOCK at build time, so each event
     * uses the provider registered when it is built.
     */
    private var dynamicProperties: TapTapEvent.TapEventDynamicProperties? = null
    /**
     * setUserId and clearUser write it under LOCK. getUserId reads it without the lock.
     */
    private var userId: String? = null
    /**
     * Only buildTrackEventBean increments it, inside tasks on TapEventQueue.singleThreadExecutor.
     * The first track event gets 1.
     */
    private var eventIndex: Long = 0L

    @JvmStatic
    @Synchronized
    internal fun initialize(context: Context, option: TapTapSdkOptions) {
        // compareAndSet lets only the first caller go on, even apart from @Synchronized.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        TapLogger.logi("TapTapSdk", "TapEvent initialize start")
        // These fields must be set before initSecretParameter, which reads sdkOptions.region.
        applicationContext = context
        sdkOptions = option

        initGeneralParameter(context)
        initSecretParameter()

        TapPlayGameDurationTracker.initializeIfNotInitialized()
        TapLogger.logi("TapTapSdk", "TapEvent initialize end")
    }


    internal fun getUserId(): String? {
        return userId
    }

    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?
    ) {
        // The user id is captured now, on the caller's thread. A setUserId or clearUser that runs
        // before the queued task does not change this event's user_id.
        logEventInner(eventType, eventName, isAutomatically, properties, getUserId())
    }

    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?,
        userId: String?
    ) {
        // A missing initialization throws to the caller. Failures while building the bean happen
        // later on the executor and are only logged.
        validateInitialized()

        TapLogger.logd(
            TAG,
            "logEventInner eventType = $eventType , eventName = $eventName , properties = \n$properties"
        )

        TapEventQueue.singleThreadExecutor.execute {
            try {
                // Used as an expression, this when must cover every TapEventType. Device events
                // carry no user id, and user events carry no device id.
                val bean = when (eventType) {
                    TapEventType.TRACK -> buildTrackEventBean(
                        eventType,
                        eventName,
                        userId,
                        isAutomatically,
                        properties
                    )
                    TapEventType.DEVICE_INITIALISE,
                    TapEventType.DEVICE_UPDATE,
                    TapEventType.DEVICE_ADD -> buildDeviceEventBean(eventType, properties)
                    TapEventType.USER_INITIALISE,
                    TapEventType.USER_UPDATE,
                    TapEventType.USER_ADD -> buildUserEventBean(eventType, userId, properties)
                }
                TapLogger.logi(
                    "TapTapSdk",
                    "TapEvent insert event waiting to be send , eventType[$eventType]${if (!eventName.isNullOrEmpty()) " eventName[${eventName}]" else ""}."
                )

                TapEventQueue.add(bean)
            } catch (e: Exception) {
                TapLogger.loge(TAG, throwable = e)
            }
        }
    }

    internal fun flush() {
        validateInitialized()
        TapLogger.logd(TAG, "flush")
        TapEventQueue.flush()
    }

    internal fun setAutoEventEnable(enable: Boolean) {
        // An unchanged value returns early, so the tracker and the IAP manager are not told again.
        if (autoEventEnable.get() == enable) return
        autoEventEnable.set(enable)
        TapLogger.logd(TAG, "autoEventEnable = $enable")

        TapPlayGameDurationTracker.setAutoEventEnable(enable)

        // IAP auto logging is turned on only for region 1, and only when both enable and
        // autoIAPEventEnabled are true; disabling auto events turns it off again.
        if (sdkOptions.region == 1) {
            if (enable && sdkOptions.autoIAPEventEnabled) {
                TapLogger.logd(TAG, "InAppPurchaseManager setEnable true")
                InAppPurchaseManager.setEnableAutoLogging(true)
            } else if (!enable) {
                InAppPurchaseManager.setEnableAutoLogging(false)
            }
        }
        TapLogger.logi("TapTapSdk", "TapEvent setAutoEventEnable = $enable")
    }

    internal fun setUserId(userId: String) {
        validateInitialized()
        // LOCK keeps this write ordered with the other guarded updates.
        LOCK.withLock {
            TapLogger.logd(TAG, "setUserId = $userId")
            TapEventLogger.userId = userId
        }
    }

    internal fun clearUser() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearUser")
            userId = null
        }
    }

    internal fun addCommonProperty(key: String, value: Any) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperty key = $key, value = $value")
            commonProperties.putProperty(key, value)
        }
    }

    @Throws(JSONException::class)
    internal fun addCommonProperties(properties: JSONObject?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperties = \n$properties")
            // Properties are filtered before they are merged, using the same true flag that
            // buildTrackEventBean passes when overrideBuiltInParameters is set.
            TapCoreKit.filterProperties("addCommonProperties Error", properties)
            commonProperties.putProperties(properties, true)
        }
    }

    internal fun clearCommonProperties(vararg keys: String) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearCommonProperty = ${keys.toList()}")
            keys.forEach {
                commonProperties.remove(it)
            }
        }
    }

    internal fun clearAllCommonProperties() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearAllCommonProperties")
            // Keys are removed one at a time through the keys() iterator while LOCK is held.
            commonProperties.keys().let { iterator ->
                while (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }
        }
    }

    internal fun registerDynamicProperties(eventDynamicProperties: TapTapEvent.TapEventDynamicProperties?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "registerDynamicProperties")
            // Passing null removes the current provider.
            dynamicProperties = eventDynamicProperties
        }
    }

    private fun initGeneralParameter(context: Context) {
        // Fills the shared generalParameter object in place. Nothing else writes to it afterwards.
        TapEventParameterKit.fillingGeneralParameter(context, generalParameter)
        TapLogger.logd(TAG, "init generalParameter = \n$generalParameter")
    }

    private fun initSecretParameter() {
        // Region 0 starts an OAID query and region 1 a GAID query. Any other region starts
        // neither. The callbacks are empty: track events read getOAID or getGAID when they are
        // built.
        when (sdkOptions.region) {
            0 -> {
                TapIdentifierUtil.queryOAID { }
            }
            1 -> {
                TapIdentifierUtil.queryGAID { }
            }
        }
    }

    @Throws(Exception::class)
    private fun buildUserEventBean(
        eventType: TapEventType,
        userId: String?,
        eventProperties: JSONObject?
    ): TapEventBean {
        // Every builder asserts it is off the main thread, because each one runs inside the
        // executor task.
        TapCoreKit.assertIsNotMainThread()

        val sendProperties = JSONObject()
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty(
            "client_id",
            sdkOptions.clientId
        )
        sendProperties.putProperty("user_id", userId)
        // type, client_id and user_id sit at the top level. sdk_version and the caller's
        // properties go in the nested properties object.
        val childProperties = sendProperties.obtainJSONObject("properties")

        childProperties.putProperty(
            "sdk_version",
            "4.5.0"
        )

        // If filtering throws, logEventInner's task catches the error and the event is not queued.
        TapCoreKit.filterProperties("UserEvent[$eventType] Properties Error", eventProperties)
        childProperties.putProperties(eventProperties, true)

        // User and device beans have a null name. Only track beans carry an event name.
        return TapEventBean(eventType.type, null, sendProperties)
    }

    @Throws(Exception::class)
    private fun buildDeviceEventBean(
        eventType: TapEventType,
        eventProperties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()

        val sendProperties = JSONObject()
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty(
            "client_id",
            sdkOptions.clientId
        )
        // The device id comes from applicationContext, which is why initialize must come first.
        sendProperties.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(applicationContext)
        )

        val childProperties = sendProperties.obtainJSONObject("properties")

        childProperties.putProperty(
            "sdk_version",
            "4.5.0"
        )

        TapCoreKit.filterProperties("DeviceEvent[$eventType] Properties Error", eventProperties)
        childProperties.putProperties(eventProperties, true)

        return TapEventBean(eventType.type, null, sendProperties)
    }

    @Throws(Exception::class)
    private fun buildTrackEventBean(
        eventType: TapEventType,
        eventName: String?,
        userId: String?,
        isAutomatically: Boolean,
        eventProperties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        // The event name is checked here, on the executor. An invalid name is only logged and
        // never reaches the caller.
        TapCoreKit.assertEventName(eventName)
        val sendProperties = JSONObject()
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty("name", eventName)
        sendProperties.putProperty(
            "client_id",
            sdkOptions.clientId
        )
        sendProperties.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(applicationContext)
        )
        sendProperties.putProperty("user_id", userId)
        val childJSONObject = sendProperties.obtainJSONObject("properties")
        // General parameters go in first. The identifiers and the per-event fields are then added
        // on top of them.
        childJSONObject.putProperties(generalParameter)
        val gid = TapIdentifierUtil.queryGID()
        // A null gid is sent as an empty string, so the key is always present.
        childJSONObject.putProperty("gid", gid ?: "")

        // Example: with region 1, device_id2 gets the GAID's androidAdvertiserIdValue, or null if
        // no GAID is known. Any other region adds neither oaid nor device_id2.
        when (sdkOptions.region) {
            0 -> {
                childJSONObject.putProperty(
                    "oaid",
                    TapIdentifierUtil.getOAID()
                )
            }
            1 -> {
                childJSONObject.putProperty("device_id2",
                    TapIdentifierUtil.getGAID()?.androidAdvertiserIdValue)
            }
        }

        val openId = TapIdentifierUtil.getOpenId()
        childJSONObject.putProperty("open_id", openId)

        val androidId = TapIdentifierUtil.getAndroidID(applicationContext)
        childJSONObject.putProperty("android_id", androidId)
        // t_log_id is new for each event, while session_uuid is the same for every event.
        childJSONObject.putProperty(
            "t_log_id",
            UUID.randomUUID().toString()
        )

        childJSONObject.putProperty(
            "session_uuid",
            sessionUUID
        )

        childJSONObject.putProperty(
            "timestamp",
            System.currentTimeMillis()
        )
        // Pre-increment: the first track event sends 1, the second sends 2.
        childJSONObject.putProperty("event_index", ++eventIndex)
        if (isAutomatically) {
            childJSONObject.putProperty("is_automatically_log", true)
        }

        // User-level properties are merged in this order: common, then dynamic, then per-event.
        // Each step uses the true flag, so a later source is applied last for a shared key.
        val applyUserProperties = JSONObject()
        // The common properties are copied under LOCK, so a concurrent add or clear cannot change
        // them mid-copy.
        LOCK.withLock { applyUserProperties.putProperties(commonProperties, true) }

        // Only the provider reference is read under LOCK. Its dynamicProperties are evaluated
        // outside the lock.
        val eventDynamicProperties = LOCK.withLock { dynamicProperties }?.dynamicProperties
        TapCoreKit.filterProperties(
            "Event[$eventName] dynamicProperties Error",
            eventDynamicProperties
        )
        applyUserProperties.putProperties(eventDynamicProperties, true)

        TapCoreKit.filterProperties("Event[$eventName] Properties Error", eventProperties)
        applyUserProperties.putProperties(eventProperties, true)

        // This flag decides how user properties merge with built-in fields such as timestamp,
        // event_index and session_uuid already in the nested object.
        if (sdkOptions.overrideBuiltInParameters) {
            childJSONObject.putProperties(applyUserProperties, true)
        } else {
            childJSONObject.putProperties(applyUserProperties, false)
        }

        return TapEventBean(eventType.type, eventName, sendProperties)
    }

    /**
     * Every public entry except getUserId, the validateUserId overloads and setAutoEventEnable
     * calls this first.
     */
    private fun validateInitialized() {
        if (!isInitialized()) {
            throw TapSdkNotInitializedException("The TapEvent has not been initialized successfully, Please call TapTapSdk.init to initialize before calling.")
        }
    }

    private fun isInitialized(): Boolean {
        return initialized.get()
    }

    /**
     * A null or empty user id throws TapSdkException. The two overloads differ only in their
     * message.
     */
    internal fun validateUserId() {
        if (getUserId().isNullOrEmpty()) {
            throw TapSdkException("TapTapEvent setUser method not called, please call setUser method first")
        }
    }

    internal fun validateUserId(methodName: String) {
        if (getUserId().isNullOrEmpty()) {
            throw TapSdkException("$methodName method called error, TapEvent.setUser method not called, please call setUser method first.")
        }
    }

    /**
     * Reentrant lock that guards userId writes, commonProperties and dynamicProperties.
     */
    private val LOCK = ReentrantLock()
}
