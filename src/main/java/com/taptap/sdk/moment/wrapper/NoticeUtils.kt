/*
 * Fetches a client's moment notice: a GET on the notice path with the client id as a query value,
 * whose response the SDK's default parser decodes into NoticeInfo. It is sent with the default
 * retry policy driven by the request's own backoff handler.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.kit.internal.http.TapNetApi
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.moment.legacy.entity.NoticeInfo

internal object NoticeUtils {
    /** A failure comes back inside the Result. */
    suspend fun getNoticeInfo(clientId: String): Result<NoticeInfo> {
        val param = TapNetApi.get("/moment/v1/notice").addQuery("client_id", clientId)
        return TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser { TapJson.json.decodeFromJsonElement(NoticeInfo.serializer(), it) },
            TapHttpRetry.SdkDefault(param.backoffHandler)
        ).enqueueResult()
    }
}
