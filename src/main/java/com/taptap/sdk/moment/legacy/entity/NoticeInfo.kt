package com.taptap.sdk.moment.legacy.entity

import kotlinx.serialization.Serializable

/**
 * The moment notice of a client.
 */
@Serializable
data class NoticeInfo(val title: String = "", val content: String = "")
