/*
 * Stand-in for the SDK kit's HTTP call (outside code): real HTTP on Dispatchers.IO.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TapHttpCall<T>(
    private val param: TapHttpRequest,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry
) {
    /** Every failure comes back as a TapTapException: the server's, or code -1 with its cause. */
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) {
        var attempt = 0
        var result: Result<T>
        do {
            result = runCatching { parser.parse(execute()) }.recoverCatching {
                throw it as? TapTapException ?: TapTapException(-1, it.message, it)
            }
            val wait = result.exceptionOrNull()?.let { retry.delayBefore(++attempt, it) }
            if (wait != null) delay(wait)
        } while (wait != null)
        result
    }

    private fun execute(): String {
        val connection = URL(param.url()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = param.method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            param.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            param.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            connection.getHeaderFieldDate("Date", 0L).takeIf { it > 0 }?.let { TapTime.sync(it) }
            if (code >= 500) throw TapTapException(code, "HTTP $code")
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            connection.disconnect()
        }
    }
}
