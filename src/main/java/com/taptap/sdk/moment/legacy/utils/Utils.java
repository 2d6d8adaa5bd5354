/*
 * Static helpers for the moment part: URL-safe Base64, quiet closing, resource lookups by name,
 * dp-to-pixel rounding and a coarse network state.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * URL-safe Base64 of the UTF-8 bytes, on one line: it names files and goes into query values.
     */
    public static String encodeToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, and any failure in close is swallowed.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static int getStyle(Context context, String name) {
        // getIdentifier gives 0 when the package has no resource of that name and type.
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // and adding 0.5 makes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 0 without a connection, 1 on Wi-Fi, 2 on any other connection.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager counts the same as having no active network, which is
        // state 0.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
