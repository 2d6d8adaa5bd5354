/*
 * Stand-in for the SDK's server (outside code), for tests and the example: a loopback HTTP server
 * that answers every path the SDK calls from its own state and stand-in-server.json.
 */
package com.taptap.sdk.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.http.TapNetApi
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    private class Answer(val status: Int, val data: Any?)

    private val data = JSONObject(javaClass.getResource("/stand-in-server.json")!!.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = HashMap<String, JSONObject>()
    private val firstPlayLog = HashMap<String, Long>()

    val requests = ArrayList<Request>()
    val events = ArrayList<JSONObject>()

    /** Paths that answer 500, as a server that is down. */
    val failing = HashSet<String>()

    /** The anti-addiction config, from the data file; tests may change it. */
    var config: JSONObject = data.getJSONObject("config")

    fun start(): StandInServer = apply {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        System.setProperty(TapNetApi.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val request = Request(exchange.requestMethod, uri.path, query, headers, exchange.requestBody.readBytes().decodeToString())
        val answer = synchronized(this) {
            requests.add(request)
            if (request.path in failing) Answer(500, null) else answer(request)
        }
        if (answer.data is ByteArray || answer.data is String) {
            val bytes = (answer.data as? String)?.toByteArray() ?: answer.data as ByteArray
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val ok = answer.status == 200
        val body = JSONObject().put("success", ok).put("data", answer.data ?: JSONObject()).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun error(status: Int, msg: String) = Answer(status, JSONObject().put("code", status).put("msg", msg))

    private fun answer(request: Request): Answer {
        val token = request.headers["x-tap-anti-addiction-token"].orEmpty()
        return when (request.path) {
            "/anti-addiction/v1/get-config-by-token" ->
                if (token.isEmpty() || token in tokens) Answer(200, config) else error(401, "token expired")
            "/anti-addiction/v1/tap-token" -> exchangeToken(JSONObject(request.body))
            "/anti-addiction/v1/play-log" -> tokens[token]?.let { Answer(200, playLog(token, it)) } ?: error(401, "token expired")
            "/moment/v1/notice" -> data.getJSONObject("notices").optJSONObject(request.query["client_id"].orEmpty())
                ?.let { Answer(200, it) } ?: error(404, "no notice")
            "/moment/v1/page" -> Answer(200, "<html><body>moment ${request.query}</body></html>")
            "/event/v1/batch" -> JSONArray(request.body).let { batch ->
                for (i in 0 until batch.length()) events.add(batch.getJSONObject(i))
                Answer(200, JSONObject().put("count", batch.length()))
            }
            else -> javaClass.getResource("/files/" + request.path.removePrefix("/files/"))
                ?.takeIf { request.path.startsWith("/files/") }?.let { Answer(200, it.readBytes()) } ?: error(404, "not found")
        }
    }

    /** A new token for the account whose kid and mac key the request gives. */
    private fun exchangeToken(body: JSONObject): Answer {
        val accounts = data.getJSONArray("accounts")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull {
            it.getString("kid") == body.optString("kid") && it.getString("mac_key") == body.optString("mac_key")
        } ?: return error(403, "unknown account")
        val passed = account.getString("verify_state") == "pass"
        val token = if (passed) UUID.randomUUID().toString().also { tokens[it] = account } else ""
        return Answer(200, JSONObject().put("access_token", token).put("age_limit", account.getInt("age_limit"))
            .put("verify_state", account.getString("verify_state")))
    }

    /** The account's play seconds, less the time since the token's first play log. */
    private fun playLog(token: String, account: JSONObject): JSONObject {
        val first = firstPlayLog.getOrPut(token) { System.currentTimeMillis() }
        val remain = maxOf(0, account.getInt("play_seconds") - ((System.currentTimeMillis() - first) / 1000).toInt())
        val text = config.optJSONObject("local")?.optJSONObject("time_range")?.optJSONObject("text")
            ?.optJSONObject(if (remain > 0) "allow" else "reject")
        // the tips go out with the time filled, as the SDK's own rule fills them
        return JSONObject().put("remain_time", remain)
            .put("title", TapComplianceSettings.getRestTime(text?.optString("title").orEmpty(), remain))
            .put("description", TapComplianceSettings.getRestTime(text?.optString("description").orEmpty(), remain))
    }
}
