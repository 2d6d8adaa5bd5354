/*
 * Builds the key-value file name for a user: the MD5 of the UTF-8 user id plus "_", then a fixed
 * suffix, with the prefix omitted when the id is empty.
 */
@file:JvmName("TapComplianceSettingsKt")

package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import okio.ByteString.Companion.encode

fun getSPNameByUserId(userId: String = TapComplianceInternal.userId): String {
    return StringBuilder().apply {
        if (!TextUtils.isEmpty(userId)) {
            append(userId.encode(Charsets.UTF_8).md5()).append("_")
        }
        append("timing_file_suffix")
    }.toString()
}
