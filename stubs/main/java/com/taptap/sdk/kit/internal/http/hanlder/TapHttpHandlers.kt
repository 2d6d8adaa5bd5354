/*
 * Stand-in for the SDK kit's response parser and retry policy (outside code).
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapBackoffHandler
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

abstract class TapHttpParser<T> {
    abstract fun parse(body: String): T

    /**
     * Reads the server's envelope: {"success": true, "data": …} gives the data to [block];
     * {"success": false, "data": {"code": …, "msg": …}} becomes a TapTapException.
     */
    class SdkDefaultParser<T>(private val block: (JsonElement) -> T) : TapHttpParser<T>() {
        override fun parse(body: String): T {
            val envelope = TapJson.json.parseToJsonElement(body).jsonObject
            val data = envelope["data"] ?: JsonNull
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull == true) return block(data)
            val error = data as? JsonObject
            throw TapTapException(
                error?.get("code")?.jsonPrimitive?.intOrNull ?: -1,
                error?.get("msg")?.jsonPrimitive?.contentOrNull
            )
        }
    }
}

abstract class TapHttpRetry {
    /** Milliseconds to wait before the next try, after [attempt] failed ones; null gives up. */
    abstract fun delayBefore(attempt: Int, error: Throwable): Long?

    /** Retries network failures and the server's 5xx answers. */
    class SdkDefault(private val backoffHandler: TapBackoffHandler) : TapHttpRetry() {
        override fun delayBefore(attempt: Int, error: Throwable): Long? {
            val retriable = error is TapTapException && (error.cause is IOException || error.code >= 500)
            return if (retriable && attempt <= backoffHandler.maxRetries) backoffHandler.delayFor(attempt) else null
        }
    }
}
