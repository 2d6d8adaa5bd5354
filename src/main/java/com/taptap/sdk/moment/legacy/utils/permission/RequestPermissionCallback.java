/*
 * Receives the final outcome: whether all were granted, plus the granted and denied lists.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

import java.util.List;

public interface RequestPermissionCallback {
    void onResult(boolean allPermissionGranted, List<String> granted, List<String> deny);
}
