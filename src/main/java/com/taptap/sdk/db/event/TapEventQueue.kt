/*
 * Keeps logged events in memory and posts them in batches to /event/v1/batch. add can run on any
 * thread and locks the list. flush works on the single executor: it copies the list, posts the
 * copy as a JSON array of each event's properties, and on success drops as many events from the
 * front as the server's count says.
 */
package com.taptap.sdk.db.event

import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapNetApi
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray

/**
 * The events waiting to be sent, in the order they were logged. Events are built and sent on
 * singleThreadExecutor, so a flush sends everything logged before it.
 */
internal object TapEventQueue {
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Guarded by synchronized(events). Only flush removes events, and always from the front.
     */
    private val events = ArrayList<TapEventBean>()

    fun add(bean: TapEventBean) {
        synchronized(events) { events.add(bean) }
    }

    /** Posts the queued events; those the server took are dropped, the rest wait for the next flush. */
    fun flush() {
        singleThreadExecutor.execute {
            // The snapshot is taken under the lock so that add can go on while the post runs.
            // Events added meanwhile sit behind the snapshot and wait for the next flush.
            val batch = synchronized(events) { events.toList() }
            if (batch.isEmpty()) return@execute
            val param = TapNetApi.post("/event/v1/batch", JSONArray(batch.map { it.properties }).toString())
            val call = TapHttpCall(
                param,
                TapHttpParser.SdkDefaultParser { it.jsonObject.getValue("count").jsonPrimitive.int },
                TapHttpRetry.SdkDefault(param.backoffHandler)
            )
            // Blocking the executor's only thread makes flushes run one at a time. The count is
            // clamped: with a batch of 5, a count of 7 removes 5 and a count of -1 removes none.
            // Front removal holds because add only appends.
            runBlocking { call.enqueueResult() }
                .onSuccess { count -> synchronized(events) { events.subList(0, count.coerceIn(0, batch.size)).clear() } }
                .onFailure { TapLogger.loge("TapEventQueue", "flush failed, events kept", it) }
        }
    }
}
