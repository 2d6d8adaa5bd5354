/*
 * Runs work on a shared cached pool or on the main thread; runOnUIThread always posts, so the
 * runnable runs later even when called from the main thread.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void runOnPool(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        UI.post(runnable);
    }
}
