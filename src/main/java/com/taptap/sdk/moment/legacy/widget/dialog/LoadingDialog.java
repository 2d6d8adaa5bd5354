/*
 * Shows a 24 dp loading animation that cannot be cancelled, in a dialog whose theme is looked up
 * by name.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.taptap.sdk.moment.legacy.utils.Utils;
import com.taptap.sdk.moment.legacy.widget.TTMGifView;

/**
 * The loading animation over the moment page.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // If no style named "dialog" exists, the id is 0 and Dialog then uses its default theme.
        super(context, Utils.getStyle(context, "dialog"));
        // Back presses do not close it, so its owner must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TTMGifView gifView = new TTMGifView(getContext());
        gifView.setMovieResource(Utils.getDrawable(getContext(), "ttos_moment_loading"));
        int size = Utils.dip2px(getContext(), 24);
        setContentView(gifView, new android.view.ViewGroup.LayoutParams(size, size));
    }
}
