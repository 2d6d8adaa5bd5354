/*
 * Opens and tracks the moment dialog on top of the host app. init records the starting Activity
 * and the Application, and getActivity picks a live Activity to host fragments. showMomentDialog
 * copies auth and display fields from the caller's Bundle into a MomentDialog, adds it to that
 * Activity, and broadcasts an appear action through SimpleLocalBroadcastManager. The dialog and
 * loading dialog sit in static weak references shared by closeMomentDialog, isShowing,
 * setMomentShowCallback and the loading timeout handler. getUrlExtra builds the "url_extra"
 * argument from the show type and the JSON "data".
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker;
import com.taptap.sdk.moment.TapMomentInternal;
import com.taptap.sdk.moment.legacy.entity.MomentComponent;
import com.taptap.sdk.moment.legacy.widget.dialog.LoadingDialog;
import com.taptap.sdk.moment.legacy.widget.dialog.MomentDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态平台接入
 */
public class TapTapMomentPlatform {

    private final String PUBLISH_VIDEO = "video-editor";
    private final String PUBLISH_CONTENT = "moment-editor";
    /**
     * Sent as the "from" page parameter in component URLs built by getUrlExtra.
     */
    private static final String PUBLISH_FROM = "sdk";

    private String type;
    private Fragment current;
    /**
     * Fallback host, set only when init receives an Activity; weak, so a finished Activity can be
     * collected.
     */
    private static WeakReference<Activity> activityWeakReference;
    private static WeakReference<MomentDialog> momentDialogWeakReference;
    private static WeakReference<LoadingDialog> loadingDialogWeakReference;
    
    private static LoginResultCallback loginResultCallback;
    private static final String MSG_PROGRESS_TIMEOUT = "msg_progress_timeout";

    public TapTapMomentPlatform() {
    }


    /**
     * Any other Context kind, such as a Service, is ignored.
     */
    public static void init(Context context) {
        // only for Activity space and application
        if (context instanceof Activity) {
            // get application for activity
            activityWeakReference = new WeakReference<>((Activity) context);
            Application application = ((Activity) context).getApplication();
            TdsActivityManager.getInstance().setApplication(application);
        } else if (context instanceof Application) {
            // for application
            TdsActivityManager.getInstance().setApplication((Application) context);
        }
    }

    /**
     * Prefers the tracker's top Activity and uses the init Activity only when that is null or
     * destroyed; the result may still be null.
     */
    public static Activity getActivity() {
        Activity activity = TapActivityLifecycleTracker.getTopActivity();
        if (activity == null || activity.isDestroyed()) {
            activity = null != activityWeakReference ? activityWeakReference.get() : null;
        }

        return activity;
    }

    /**
     * 打开动态页面
     */
    public static void showMomentDialog(Bundle bundle) {

        if (getActivity() == null) {
            return;
        }

        if (bundle != null) {
            String type = bundle.getString("type");
            // Only bundles whose "type" is exactly "moment" open the dialog; a null bundle or any
            // other type does nothing.
            if (type == null || !type.equals("moment")) return;
            String client_id = bundle.getString("client_id");
            Serializable language = bundle.getSerializable("locale");
            String access_token = bundle.getString("access_token");
            String token_type = bundle.getString("token_type");
            String mac_algorithm = bundle.getString("mac_algorithm");
            String kid = bundle.getString("kid");
            String mac_key = bundle.getString("mac_key");
            // A missing "show_type" becomes 0 and is matched against the MomentComponent types in
            // getUrlExtra.
            int type_extra = bundle.getInt("show_type", 0);
            String data = bundle.getString("data");
            String params = bundle.getString("params");

            MomentDialog momentDialog = new MomentDialog();
            Bundle b = new Bundle();
            b.putString("client_id", client_id);
            b.putString("access_token", access_token);
            b.putString("token_type", token_type);
            b.putString("mac_algorithm", mac_algorithm);
            b.putString("kid", kid);
            b.putString("mac_key", mac_key);

            // If "data" is not valid JSON, "url_extra" is left out and the dialog still opens.
            try {
                String urlExtra = getUrlExtra(type_extra, data);
                b.putString("url_extra", urlExtra);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (language != null) {
                b.putSerializable("locale", language);
            }
            b.putString("type", type);
            b.putString("data", data);
            b.putString("params", params);

            momentDialog.setArguments(b);

            momentDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            // getActivity is called again here, so the dialog lands on whichever Activity is on
            // top at this moment.
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.add(momentDialog, momentDialog.getClass().getSimpleName());
            // Allowing state loss lets the commit go through after the Activity has saved its
            // state, instead of throwing.
            ft.commitAllowingStateLoss();
            // Stored after the transaction so that isShowing and closeMomentDialog can reach this
            // instance; showing again replaces the reference.
            momentDialogWeakReference = new WeakReference<MomentDialog>(momentDialog);

            // Reaches only the single receiver currently registered, if there is one.
            SimpleLocalBroadcastManager.getInstance().sendBroadcast("appear.moment.taptap.action");
        }

    }

    /**
     * 动态页面关闭
     */
    public static void closeMomentDialog() {
        if (isShowing()) {
            momentDialogWeakReference.get().dismiss();
            // Clearing the reference makes isShowing return false right away, even before the
            // dismissal finishes.
            momentDialogWeakReference.clear();
        }
    }

    /**
     * The loading dialog is created once, on the Activity current at the first call, and then
     * reused; each call posts a fresh 8000 ms timeout that hides it if it is still showing.
     */
    private static void showLoading() {
        if (loadingDialogWeakReference == null) {
            LoadingDialog loadingDialog = new LoadingDialog(getActivity());
            loadingDialogWeakReference = new WeakReference<LoadingDialog>(loadingDialog);
        }
        if (loadingDialogWeakReference.get() != null && !loadingDialogWeakReference.get().isShowing()) {
            loadingDialogWeakReference.get().show();
        }
        Message message = Message.obtain();
        message.obj = MSG_PROGRESS_TIMEOUT;
        // The handler binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        new LoadingProgressHandler(getActivity()).sendMessageDelayed(message, 8000);
    }

    private static void dismissLoading() {
        if (loadingDialogWeakReference != null && loadingDialogWeakReference.get() != null && loadingDialogWeakReference.get().isShowing()) {
            loadingDialogWeakReference.get().dismiss();
        }
    }

    /**
     * 设置展示状态回调
     */
    public static void setMomentShowCallback(final Runnable callback) {
        // Does nothing if no dialog has been shown or the dialog has been collected.
        if (momentDialogWeakReference != null && momentDialogWeakReference.get() != null) {
            momentDialogWeakReference.get().setResultCallback(callback);
        }
    }

    /**
     * 动态页面是否已显示
     */
    public static boolean isShowing() {
        if (momentDialogWeakReference != null) {
            return momentDialogWeakReference.get() != null && momentDialogWeakReference.get().isShowing();
        }

        return false;
    }


    static class LoadingProgressHandler extends Handler {
        WeakReference<Activity> activityWeakReference;

        public LoadingProgressHandler(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reference comparison works because showLoading sets obj to this same constant.
            if (msg.obj == MSG_PROGRESS_TIMEOUT) {
                if (activityWeakReference.get() == null) {
                    return;
                }
                if (loadingDialogWeakReference.get() != null && loadingDialogWeakReference.get().isShowing()) {
                    dismissLoading();
                }
            }
        }
    }

    /**
     * Three cases: COMMON gives an empty string, SCENE gives "?entry=" with the encoded "id" from
     * data, and every other type gives "?to=" with an encoded deep link. Malformed non-empty data
     * throws JSONException.
     */
    private static String getUrlExtra(int showType, String data) throws JSONException {
        if (showType == MomentComponent.COMMON.type) {
            return "";
        } else if (showType == MomentComponent.SCENE.type) {
            String id = "";
            if (!TextUtils.isEmpty(data)) {
                JSONObject object = new JSONObject(data);
                if (object.has("id")) {
                    id = object.getString("id");
                }
            }
            // With empty data or no "id", the encoded empty string is appended.
            return "?entry=" + Utils.encodeToBase64(id);
        } else {
            String component = "?to=";
            String url = MomentComponent.toComponent(showType);

            HashMap<String, String> pageParams = new HashMap<>();
            pageParams.put("from", PUBLISH_FROM);

            if (!TextUtils.isEmpty(data)) {
                JSONObject object = new JSONObject(data);
                // "id" wins over "tap_id"; the id is encoded, while tap_id is passed as is.
                if (object.has("id")) {
                    pageParams.put("openId", Utils.encodeToBase64(object.getString("id")));
                }
                else if(object.has("tap_id")){
                    pageParams.put("id", object.getString("tap_id"));
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            String schema = "itkmomentsintl";
            // Region type 0 selects the "itkMoments" scheme; any other value keeps
            // "itkmomentsintl".
            if(TapMomentInternal.INSTANCE.getRegionType() == 0){
                schema = "itkMoments";
            }
            schema += "://forum/";
            stringBuilder.append(schema).append(url).append(constructorParams(pageParams));
            return component + Utils.encodeToBase64(stringBuilder.toString());

        }

    }


    /**
     * Joins non-empty pairs into a query string: the first pair gets "?", later ones "&". Order
     * follows HashMap iteration, and values are not URL-escaped.
     */
    private static String constructorParams(HashMap<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        Set<String> keys = map.keySet();

        for (String key : keys) {

            if (TextUtils.isEmpty(key)) continue;

            String value = map.get(key);

            if (TextUtils.isEmpty(value)) continue;

            if (stringBuilder.toString().contains("?")) {
                stringBuilder.append(String.format("&%s=%s", key, value));
            } else {
                stringBuilder.append(String.format("?%s=%s", key, value));
            }

        }

        return stringBuilder.toString();
    }

    public interface LoginResultCallback{
        void onSuccess();
        void onFail();
    }
}
