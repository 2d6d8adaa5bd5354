package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taptap.sdk.kit.internal.http.TapNetApi;

/**
 * The moment page: a WebView on the server's moment address followed by "url_extra".
 */
public class MomentDialog extends DialogFragment {
    public static final String PAGE_PATH = "/moment/v1/page";

    private Runnable resultCallback;

    /**
     * Runs the callback once, when the dialog shows.
     */
    public void setResultCallback(Runnable callback) {
        resultCallback = callback;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String urlExtra = getArguments() == null ? null : getArguments().getString("url_extra");
        webView.loadUrl(TapNetApi.INSTANCE.getBaseUrl() + PAGE_PATH + (urlExtra == null ? "" : urlExtra));
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Runnable callback = resultCallback;
        resultCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
