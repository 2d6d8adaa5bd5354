/*
 * Stand-in for the SDK kit's exceptions (outside code).
 */
package com.taptap.sdk.kit.internal.exception

/**
 * An error with the server's code and message; network failures carry code -1 and their cause.
 */
class TapTapException(val code: Int, message: String?, cause: Throwable? = null) :
    Exception(message, cause) {
    companion object {
        /** The code that the server gives for an unknown or expired token. */
        const val TOKEN_EXPIRED = 401
    }
}

open class TapSdkException(msg: String) : RuntimeException(msg)

class TapSdkNotInitializedException(msg: String) : TapSdkException(msg)
