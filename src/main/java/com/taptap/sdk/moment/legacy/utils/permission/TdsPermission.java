/*
 * Built fluently through with, permission and forwardSetting. request sorts the permissions into
 * held and missing, and ask hands the missing ones to a view-less RequestFragment added to the
 * activity. The fragment's answer is merged into the same granted list. With a config, an
 * explanation dialog comes before the system request and a settings dialog follows any denial;
 * without one, both dialogs are skipped.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that are missing. With forwardSetting the request is explained first,
 * and a denial leads to the app's settings page.
 */
public class TdsPermission {
    private final Activity activity;
    /**
     * Empty until permission is called, and then request reports success with two empty lists.
     */
    private String[] permissions = new String[0];
    private PermissionConfig config;

    private TdsPermission(Activity activity) {
        this.activity = activity;
    }

    public static TdsPermission with(Activity activity) {
        return new TdsPermission(activity);
    }

    public TdsPermission permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TdsPermission forwardSetting(PermissionConfig config) {
        this.config = config;
        return this;
    }

    public void request(RequestPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Held permissions never reach the system: with A held and B missing, only B is asked for.
        for (String permission : permissions) {
            boolean has = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            (has ? granted : missing).add(permission);
        }
        if (missing.isEmpty()) {
            callback.onResult(true, granted, missing);
        } else if (config == null) {
            ask(granted, missing, callback);
        } else {
            // Cancel reports failure with the missing list as denied, without asking the system.
            new AlertDialog.Builder(activity)
                    .setTitle(config.intentTitle)
                    .setMessage(config.intentReason)
                    .setNegativeButton(config.cancel, (dialog, which) -> callback.onResult(false, granted, missing))
                    .setPositiveButton(config.intentConfirm, (dialog, which) -> ask(granted, missing, callback))
                    .show();
        }
    }

    private void ask(List<String> granted, List<String> missing, RequestPermissionCallback callback) {
        // Adding the fragment makes it issue the system request in onCreate and receive the
        // answer.
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        // Appends newly granted permissions to the list that request built, so the callback sees
        // held and new grants together.
        fragment.onResult = (results) -> {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < fragment.permissions.length; i++) {
                // Entries beyond a short or empty grantResults count as denied.
                boolean has = results.length > i && results[i] == PackageManager.PERMISSION_GRANTED;
                (has ? granted : denied).add(fragment.permissions[i]);
            }
            // Example: B denied without a config gives onResult(false, [A], [B]), while with a
            // config the settings dialog shows first.
            if (denied.isEmpty() || config == null) {
                callback.onResult(denied.isEmpty(), granted, denied);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(config.tipTitle)
                    .setMessage(config.tipReason)
                    .setNegativeButton(config.cancel, (dialog, which) -> callback.onResult(false, granted, denied))
                    .setPositiveButton(config.tipConfirm, (dialog, which) -> {
                        // Opens this app's settings page, and the result still reports the denial
                        // because the state is not checked again.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                        callback.onResult(false, granted, denied);
                    })
                    .show();
        };
        activity.getFragmentManager().beginTransaction().add(fragment, "TdsPermission").commitAllowingStateLoss();
    }

    /**
     * Makes the system request and takes its answer.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        ResultListener onResult;

        interface ResultListener {
            void onResult(int[] grantResults);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 1 is the only one issued, so the result handler does not check it.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removes itself before passing the answer on, so an answered request leaves no
            // fragment behind.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            onResult.onResult(grantResults);
        }
    }
}
