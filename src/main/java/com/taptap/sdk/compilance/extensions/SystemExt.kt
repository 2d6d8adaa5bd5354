/*
 * Launches blocks on the shared compliance coroutine scope, either on the IO dispatcher or on the
 * main dispatcher after an optional delay, and adds window, dialog and random-string helpers;
 * runOnMain simply calls runOnMainWithDelay with zero delay.
 */
package com.taptap.sdk.compilance.extensions

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.Window
import com.taptap.sdk.compilance.internal.complianceScope
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在异步线程执行任务
 * @param block Function0<Unit>
 * @return Job
 */
internal fun runAsync(block: suspend () -> Unit) = complianceScope.launch(Dispatchers.IO) { block() }


/**
 * 在主线程执行任务
 * @param block Function0<Unit>
 * @return Job
 */
internal fun runOnMain(block: suspend () -> Unit): Job {
    return runOnMainWithDelay(0, block)
}

/**
 * The delay runs inside the launched coroutine, so the Job is returned at once; cancelling that
 * Job during the delay skips block.
 */
internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit): Job {
    return complianceScope.launch(Dispatchers.Main) {
        delay(delayMillis)
        block()
    }
}

/**
 * Unlike runOnMain, this suspends the caller until block finishes on the main dispatcher instead
 * of launching a separate Job.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) {
        block()
    }
}

/**
 * Window 相关扩展函数
 */
internal fun Window.hideNavBar() {
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    // Any later visibility change replaces the flags with a sticky immersive set that also hides
    // the status bar.
    decorView.setOnSystemUiVisibilityChangeListener {
        var uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }
}

internal fun Dialog.fixHoloThemeIssue() {
    try {
        val resourceId = context.resources.getIdentifier(
            "android:id/titleDivider",
            null, null
        )
        // If the divider id is not found, the view is null, and the resulting exception is caught
        // and printed below.
        val titleDivider = findViewById<View>(resourceId)
        titleDivider.setBackgroundColor(Color.TRANSPARENT)
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}


fun getRandomString(length: Int): String {
    val base = "abcdefghijklmnopqrstuvwxyz0123456789"
    val sb = StringBuffer()
    // Each character is drawn independently from the 36-symbol base; a length of zero or below
    // yields nothing.
    for (i in 0 until length) {
        val number = Random.nextInt(base.length)
        sb.append(base[number])
    }
    return sb.toString()
}
