/*
 * Stand-in for the SDK's shared kit (outside code): holds the application context that
 * TapTapSdk.init hands on and starts the activity tracker.
 */
package com.taptap.sdk.kit.internal

import android.app.Application
import android.content.Context
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker

object TapTapKit {
    lateinit var context: Application
        private set

    fun init(context: Context) {
        val application = context.applicationContext as Application
        if (this::context.isInitialized && this.context === application) return
        this.context = application
        application.registerActivityLifecycleCallbacks(TapActivityLifecycleTracker)
    }
}
