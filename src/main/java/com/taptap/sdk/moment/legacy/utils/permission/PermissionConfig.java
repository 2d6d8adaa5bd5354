/*
 * Holds the seven dialog texts as package-private fields, which TdsPermission reads when it builds
 * its explanation and settings dialogs.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

/**
 * The texts of the permission dialogs: the intent texts explain the request before it is made,
 * the tip texts lead to the app's settings after a denial.
 */
public class PermissionConfig {
    final String intentTitle;
    final String intentReason;
    final String intentConfirm;
    final String tipTitle;
    final String tipReason;
    /**
     * One negative label serves both dialogs, and pressing it in either one ends the request with
     * allPermissionGranted false.
     */
    final String cancel;
    final String tipConfirm;

    public PermissionConfig(String intentTitle, String intentReason, String intentConfirm,
                            String tipTitle, String tipReason, String cancel, String tipConfirm) {
        this.intentTitle = intentTitle;
        this.intentReason = intentReason;
        this.intentConfirm = intentConfirm;
        this.tipTitle = tipTitle;
        this.tipReason = tipReason;
        this.cancel = cancel;
        this.tipConfirm = tipConfirm;
    }
}
