/*
 * Turns a long-press payload into an image-save flow. handler reads the JSON "type", and for type
 * 1 saveImageToMedia shows a bottom sheet with one item. Choosing that item goes through a storage
 * permission request before Android Q, and straight to notifyMediaRefresh from Q on.
 * notifyMediaRefresh hands the "data" URL to NetSaveImageHelper. It then publishes the downloaded
 * file, either by copying it into MediaStore or by asking the media scanner to index it. The
 * optional ClickEventLifecycleCallback hears the outcome through onFinally.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.utils.permission.PermissionConfig;
import com.taptap.sdk.moment.legacy.utils.permission.RequestPermissionCallback;
import com.taptap.sdk.moment.legacy.utils.permission.TdsPermission;
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public class LongClickHandler{

    /**
     * Value of the payload's "type" field that selects the save-image flow; any other value makes
     * handler do nothing.
     */
    private static final int SAVE_IMAGE = 1;
    /**
     * Payload read for "type" in handler and for the image URL under "data" in notifyMediaRefresh;
     * when it is null, handler returns at once.
     */
    private JSONObject mData;
    /**
     * May be null; every onFinally call is guarded by a null check.
     */
    private ClickEventLifecycleCallback mCallback;

    private LongClickHandler( JSONObject data, ClickEventLifecycleCallback callback) {
        mData = data;
        mCallback = callback;
    }


    public static LongClickHandler newInstance(JSONObject data, ClickEventLifecycleCallback callbackBridge) {
        return new LongClickHandler( data, callbackBridge);
    }

    /**
     * optInt gives 0 when "type" is missing or not numeric, so such payloads fall through without
     * showing any UI.
     */
    public void handler(Activity activity) {
        if (mData == null) return;
        int type = mData.optInt("type");
        if (type == SAVE_IMAGE) {
            saveImageToMedia(activity);
        }
    }

    /**
     * Public, so it can be called without the type check in handler; the later download then reads
     * mData directly.
     */
    public void saveImageToMedia(Activity activity) {
        BottomSheet.newInstance(new BottomSheet.OnItemClickListener() {

            @Override
            public void onClick(int pos, String tag) {
                // Only the first item, the localized save-image entry, starts a save; any other
                // position is ignored and no callback fires.
                if (pos == 0) {
                    // Before Android Q, writing into shared storage needs the runtime storage
                    // permissions; from Q on, the MediaStore insert needs none, so the request is
                    // skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        TdsPermission.with(activity)
                                .permission(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                .forwardSetting(new PermissionConfig(
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_intent_title),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_intent_reason),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_intent_confirm),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_tip_title),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_tip_reason),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_cancel),
                                        TapLocalizeUtil.getLocalizedString(R.string.moment_permission_tip_confirm)
                                ))
                                .request(new RequestPermissionCallback() {
                                    @Override
                                    public void onResult(boolean allPermissionGranted, List<String> granted, List<String> deny) {
                                        // A partial grant counts as refusal: the save stops and
                                        // the callback receives false.
                                        if (!allPermissionGranted) {
                                            if(mCallback != null){
                                                mCallback.onFinally(false);
                                            }
                                            return;
                                        }
                                        notifyMediaRefresh(activity);
                                    }
                                });
                    } else {
                        notifyMediaRefresh(activity);
                    }
                }
            }
        },TapLocalizeUtil.getLocalizedString(R.string.moment_save_image)).show(activity.getFragmentManager(), BottomSheet.TAG);
    }

    /**
     * Downloads the image off the UI thread, then publishes it to the gallery. onFinally(true) is
     * called only after a successful download and copy, onFinally(false) after a failed copy; a
     * failed download or a null insert URI ends without any onFinally call.
     */
    private void notifyMediaRefresh(Activity activity) {
        NetSaveImageHelper.download(activity, mData.optString("data"), new SaveImageCallback() {

            @Override
            public void callback(boolean isSuccess, File dest) {
                // A failed download arrives here as (false, null); isSuccess is checked before
                // dest.exists(), so the null file is never touched.
                if (activity != null && isSuccess && dest.exists()) {
                    ContentValues values = new ContentValues();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // RELATIVE_PATH places the new entry under the shared Pictures folder;
                        // insert returns the content URI to write into.
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) return;
                        OutputStream outputStream = null;
                        InputStream inputStream = null;
                        try {
                            outputStream = activity.getContentResolver().openOutputStream(uri);
                            inputStream = new FileInputStream(dest);
                            byte[] in = new byte[1024];
                            int len = 0;
                            // Copies the downloaded file into the MediaStore entry in chunks of up
                            // to 1024 bytes until read returns -1.
                            do {
                                len = inputStream.read(in);
                                if (len != -1) {
                                    outputStream.write(in, 0, len);
                                    outputStream.flush();
                                }

                            } while (len != -1);

                            // Closing here and again in finally does no harm, because the quiet
                            // close swallows errors; the finally also covers the exception path.
                            inputStream.close();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (mCallback != null) {
                                mCallback.onFinally(false);
                            }
                            return;
                        } finally {
                            Utils.closeQuietly(inputStream);
                            Utils.closeQuietly(outputStream);
                        }
                    } else {
                        values.put(MediaStore.Images.Media.DATA, dest.getAbsolutePath());
                        // Before Q the file already sits in external storage, so a scan broadcast
                        // is enough for the gallery to list it.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
                    }
                    // Reached after either branch completes, so true means the copy was done or
                    // the scan was requested.
                    if(mCallback != null){
                        mCallback.onFinally(true);
                    }
                }
            }
        });
    }

    /**
     * Reports the end of a save: false on permission denial or a failed copy, true after the image
     * is published.
     */
    public interface ClickEventLifecycleCallback{

        void onFinally(boolean isSuccess);
    }
}
