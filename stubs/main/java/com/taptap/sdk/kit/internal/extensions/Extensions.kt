/*
 * Stand-in for the SDK kit's extensions (outside code).
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.view.View
import com.taptap.sdk.kit.internal.exception.TapTapException

fun Float.toPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

@JvmName("visibleView")
fun visible(view: View?) {
    view?.visible()
}

@JvmName("goneView")
fun gone(view: View?) {
    view?.gone()
}

/** True when this error, or one of its causes, is the server's token-expired error. */
fun Throwable.isTokenExpired(): Boolean =
    generateSequence(this) { it.cause }.any { it is TapTapException && it.code == TapTapException.TOKEN_EXPIRED }
