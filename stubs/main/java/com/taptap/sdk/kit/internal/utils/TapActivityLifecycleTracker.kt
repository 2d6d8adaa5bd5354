/*
 * Stand-in for the SDK kit's activity tracker (outside code): keeps the resumed activity.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var top: WeakReference<Activity>? = null

    @JvmStatic
    fun getTopActivity(): Activity? = top?.get()

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (top?.get() === activity) top = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
