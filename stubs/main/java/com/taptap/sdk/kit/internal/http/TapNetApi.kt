/*
 * Stand-in for the SDK kit's network layer (outside code). Every request goes to the base URL in
 * the system property taptap.sdk.baseUrl; the device clock is corrected by the server's Date.
 */
package com.taptap.sdk.kit.internal.http

import java.net.URLEncoder

object TapTime {
    @Volatile
    private var offset = 0L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offset

    internal fun sync(serverTimeInMillis: Long) {
        offset = serverTimeInMillis - System.currentTimeMillis()
    }
}

object TapNetApi {
    const val BASE_URL_PROPERTY = "taptap.sdk.baseUrl"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, "")

    fun get(path: String) = TapHttpRequest("GET", path, null)

    fun post(path: String, body: String) = TapHttpRequest("POST", path, body)
}

/** Retries after a failure wait 200 ms, then 400 ms. */
class TapBackoffHandler(val maxRetries: Int = 2) {
    fun delayFor(attempt: Int): Long = 100L shl attempt
}

class TapHttpRequest(val method: String, private val path: String, val body: String?) {
    val headers = LinkedHashMap<String, String>()
    private val queries = LinkedHashMap<String, String>()
    val backoffHandler = TapBackoffHandler()

    fun addQuery(key: String, value: String) = apply { queries[key] = value }

    fun addHeader(key: String, value: String) = apply { headers[key] = value }

    fun url(): String = TapNetApi.baseUrl + path + queries.entries.joinToString("&", "?") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }.takeIf { queries.isNotEmpty() }.orEmpty()
}
