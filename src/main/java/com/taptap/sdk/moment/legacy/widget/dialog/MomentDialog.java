/*
 * Hosts the moment web page in a full-screen dialog fragment. onCreateView builds one WebView per
 * view. When "params" is present it also creates a FilePicker, which serves both the script calls
 * on this fragment and the intercepted requests. The view client and long-press listener route
 * links, errors and image presses to other dialogs and handlers. onStart sizes the window and
 * fires the pending result callback.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taptap.sdk.kit.internal.http.TapNetApi;
import com.taptap.sdk.moment.legacy.utils.LongClickHandler;
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform;
import com.taptap.sdk.moment.legacy.widget.FilePicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The moment page: a WebView on the server's moment address followed by "url_extra". The publish
 * data in "params" reaches the page through the JavaScript interface {@link #JS_INTERFACE}, and
 * its files through moment:// addresses.
 */
public class MomentDialog extends DialogFragment {
    public static final String PAGE_PATH = "/moment/v1/page";
    /**
     * The page's script reaches getData and getFileData under this name.
     */
    public static final String JS_INTERFACE = "TapMomentPublish";

    /**
     * Taken and cleared in onStart, so it runs on the first start after being set and not on later
     * ones.
     */
    private Runnable resultCallback;
    /**
     * Null unless "params" was given; getData and getFileData read it, and they are exposed to the
     * page only when it exists.
     */
    private FilePicker filePicker;

    /**
     * Runs the callback once, when the dialog shows.
     */
    public void setResultCallback(Runnable callback) {
        resultCallback = callback;
    }

    public boolean isShowing() {
        // False while the fragment has no dialog or its dialog is hidden.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * The publish data as a JSON string, for the page.
     */
    @JavascriptInterface
    public String getData() {
        return filePicker.getData().toString();
    }

    /**
     * A Base64 chunk of a publish file, for the page.
     */
    @JavascriptInterface
    public String getFileData(String id, int start, int length) {
        return filePicker.getFileData(id, start, length);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        String params = getArguments() == null ? null : getArguments().getString("params");
        if (params != null) {
            filePicker = new FilePicker(params);
            webView.addJavascriptInterface(this, JS_INTERFACE);
        }
        String urlExtra = getArguments() == null ? null : getArguments().getString("url_extra");
        // With urlExtra "?a=1" the page loads at the base address followed by
        // "/moment/v1/page?a=1", and without it the address ends at PAGE_PATH.
        final String pageUrl = TapNetApi.INSTANCE.getBaseUrl() + PAGE_PATH + (urlExtra == null ? "" : urlExtra);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load the request itself, which is all that
                // happens when there is no picker.
                return filePicker == null ? null : filePicker.generateWebResponse(url);
            }

            // Links that leave the page's host are opened outside only after the user confirms.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // For the same host, returning false lets the WebView load the link in place;
                // TextUtils.equals counts two null hosts as equal.
                if (TextUtils.equals(uri.getHost(), Uri.parse(pageUrl).getHost())) {
                    return false;
                }
                // Returning true stops the WebView from loading the link.
                new SecurityJumpAlert().show(getFragmentManager(), uri);
                return true;
            }

            // Called for the main frame only.
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                new NetworkErrorDialog(getActivity(), false, new NetworkErrorDialog.RefreshCallback() {
                    @Override
                    public void onRefresh() {
                        view.reload();
                    }

                    @Override
                    public void onClose() {
                        TapTapMomentPlatform.closeMomentDialog();
                    }
                }).show();
            }
        });
        // A long press on an image, or on an image inside a link, offers to save that image.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE carry the image's address in getExtra, and
                // every other hit type returns false so the default long-press handling runs.
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result == null || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                        && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    return false;
                }
                try {
                    // The handler gets {"type": 1, "data": <image address>} together with the
                    // activity.
                    JSONObject data = new JSONObject().put("type", 1).put("data", result.getExtra());
                    LongClickHandler.newInstance(data, null).handler(getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        webView.loadUrl(pageUrl);
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Fills the screen, and the size can be set only once the dialog window exists, as it
            // does in onStart.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Runnable callback = resultCallback;
        resultCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
