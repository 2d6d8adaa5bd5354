/*
 * Shows a full-screen network-error screen with a close button and a tap-to-retry hint, built
 * entirely in code. onCreate installs the view tree from initView, and onStart makes the window
 * full-screen, drawing into the display cutout on API 28 and later. The close button reports
 * onClose and dismisses. Tapping the hint swaps to a loading animation, checks
 * Utils.getNetworkState, and either reports onRefresh and dismisses or brings the hint back after
 * a pause. The callback may be null, in which case only the dismissing happens.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.utils.Utils;
import com.taptap.sdk.moment.legacy.widget.TTMGifView;

public class NetworkErrorDialog extends Dialog {
    /**
     * Receives the user's outcome: onRefresh once a retry finds the network, and onClose from the
     * close button.
     */
    public interface RefreshCallback {
        void onRefresh();

        void onClose();
    }

    /**
     * Only matters in portrait, where it moves the close button down by 30dp.
     */
    private boolean isNotch;
    private RefreshCallback refreshCallback;

    public NetworkErrorDialog(Context context, boolean isNotch, RefreshCallback callback) {
        // The theme comes from Utils.getStyle looking up "dialog".
        super(context, Utils.getStyle(context, "dialog"));
        refreshCallback = callback;
        this.isNotch = isNotch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // FLAG_FULLSCREEN hides the status bar, and the MATCH_PARENT layout lets the window
            // cover the whole screen.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(Utils.getDrawable(getContext(), "error_background"));
            // layoutInDisplayCutoutMode exists only from API 28, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;//设置刘海模式
                window.setAttributes(lp);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                //设置页面全屏显示
            }
        }
    }


    private View initView() {
        RelativeLayout root = new RelativeLayout(getContext());

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In landscape, the root repeats the window's error_background.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            root.setBackgroundResource(Utils.getDrawable(getContext(), "error_background"));
        }

        ImageView close = new ImageView(getContext());
        close.setBackgroundResource(Utils.getDrawable(getContext(), "ttos_moment_close"));
        // A 60dp square close button at the top right. Landscape adds a 30dp right margin,
        // portrait on a notched screen adds a 30dp top margin, and otherwise it sits flush.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 60), Utils.dip2px(getContext(), 60));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.setMargins(0, 0, Utils.dip2px(getContext(), 30), 0);
        } else if (isNotch) {
            layoutParams.setMargins(0, Utils.dip2px(getContext(), 30), 0, 0);
        }

        close.setLayoutParams(layoutParams);
        root.addView(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshCallback != null) {
                    refreshCallback.onClose();
                }
                dismiss();
            }
        });

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // A centered 210x150dp column holding the 140x120dp image with the hint below it.
        RelativeLayout.LayoutParams contain_lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 210), Utils.dip2px(getContext(), 150));
        contain_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(contain_lp);
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(getContext(), 140), Utils.dip2px(getContext(), 120)));
        imageView.setImageResource(Utils.getDrawable(getContext(), "network_error"));
        container.addView(imageView);
        TextView tip = new TextView(getContext());
        tip.setTextSize(16);
        tip.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_load_fail_hint));
        tip.setTextColor(Color.WHITE);
        Drawable drawable = getContext().getResources().getDrawable(Utils.getDrawable(getContext(), "ic_refresh"));
        tip.setCompoundDrawablePadding(Utils.dip2px(getContext(), 5));
        // Places the refresh icon on the end side of the text, 5dp away from it.
        tip.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        tip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Copies the existing params in order to add a 5dp gap above the hint.
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(tip.getLayoutParams());
        marginLayoutParams.topMargin = Utils.dip2px(getContext(), 5);
        tip.setLayoutParams(marginLayoutParams);
        container.addView(tip);


        // A 24dp loading animation, centered and hidden until a retry starts.
        TTMGifView ttmGifView = new TTMGifView(getContext());
        RelativeLayout.LayoutParams load_lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 24), Utils.dip2px(getContext(), 24));
        load_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ttmGifView.setMovieResource(Utils.getDrawable(getContext(), "ttos_moment_loading"));
        ttmGifView.setLayoutParams(load_lp);
        ttmGifView.setVisibility(View.INVISIBLE);
        root.addView(ttmGifView);
        // Added after the animation, so the container is drawn above it.
        root.addView(container);


        // Show the loading indicator, then refresh if the network is back or restore the hint after a while
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 500 ms before checking the network. A state above 0 counts as connected;
                // otherwise the hint comes back after 5000 ms. Once the dialog is gone (closed, or
                // refreshed by an earlier tap) the pending check does nothing.
                tip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowing()) {
                            return;
                        }
                        // The swap happens only after the 500 ms wait, so the hint stays visible
                        // in the meantime.
                        container.setVisibility(View.INVISIBLE);
                        ttmGifView.setVisibility(View.VISIBLE);
                        int state = Utils.getNetworkState(getContext());
                        if (state > 0) {
                            if (refreshCallback != null) {
                                refreshCallback.onRefresh();
                            }
                            // Dismisses after onRefresh, which also makes any later pending check
                            // return early.
                            dismiss();
                        } else {
                            // Brings the hint back and hides the animation 5000 ms later, so the
                            // user can tap again.
                            tip.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    container.setVisibility(View.VISIBLE);
                                    ttmGifView.setVisibility(View.INVISIBLE);
                                }
                            }, 5000);
                        }

                    }
                }, 500);

            }
        });

        return root;
    }

}
