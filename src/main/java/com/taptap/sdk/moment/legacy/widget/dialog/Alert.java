/*
 * A confirmation dialog over the moment page, built on AbstractAlertDialog. newInstance stores the
 * title and message in the arguments, and onCreateView inflates the content into the base frame.
 * The right button closes the moment page and then dismisses itself; the close icon and the left
 * button only dismiss.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform;

/**
 * The game's confirmation before the moment page closes: confirm closes it, cancel keeps it.
 */
public class Alert extends AbstractAlertDialog {
    public static final String TAG = "Alert";

    /**
     * Created in onCreateView and returned to the base class's onViewCreated, which adds it to the
     * frame.
     */
    private View mContentView;

    /**
     * The only place the arguments are set, and onCreateView reads "title" and "message" from
     * them.
     */
    public static Alert newInstance(String title, String message) {
        Alert alert = new Alert();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        alert.setArguments(args);
        return alert;
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated against the frame so it gets layout params, but not attached, because
        // onViewCreated adds it.
        mContentView = inflater.inflate(R.layout.ttos_moment_security_jump_alert_content, (ViewGroup) result, false);
        mContentView.findViewById(R.id.iv_alert_close).setOnClickListener(v -> dismiss());
        ((TextView) mContentView.findViewById(R.id.tv_alert_title)).setText(getArguments().getString("title"));
        ((TextView) mContentView.findViewById(R.id.tv_alert_content)).setText(getArguments().getString("message"));
        return result;
    }

    @Override
    public Event leftEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_cancel), v -> dismiss());
    }

    @Override
    public Event rightEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_confirm), v -> {
            // Closes the moment page first, then this dialog.
            TapTapMomentPlatform.closeMomentDialog();
            dismiss();
        });
    }

    @Override
    public int[] getLayoutParams() {
        return new int[]{WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT};
    }
}
