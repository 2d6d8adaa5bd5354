/*
 * Asks the user to confirm before opening a uri outside the app. show(manager, uri) stores the uri
 * in the arguments; onCreateView reads it back to fill the message, and the confirm action reads
 * it again to start an ACTION_VIEW intent through mActivity. Cancel and the close icon only
 * dismiss. A visible alert is rebuilt as a new instance for the same uri whenever the
 * configuration changes.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;

public class SecurityJumpAlert extends AbstractAlertDialog {

    private View mContentView;
    private ImageView mCloseView;
    private TextView mTitleView;
    private TextView mMessageView;

    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated against the base view so it gets layout params, but not attached, because
        // attachToRoot is false.
        mContentView = inflater.inflate(R.layout.ttos_moment_security_jump_alert_content, (ViewGroup) result, false);
        mCloseView = mContentView.findViewById(R.id.iv_alert_close);
        mTitleView = mContentView.findViewById(R.id.tv_alert_title);
        mMessageView = mContentView.findViewById(R.id.tv_alert_content);

        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityJumpAlert.this.dismiss();
            }
        });
        mTitleView.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_security_jump_alert_title));

        String message = TapLocalizeUtil.getLocalizedString(R.string.moment_security_jump_alert_message);
        // The uri is read from the arguments set in show(manager, uri).
        Parcelable parcelable = getArguments().getParcelable("uri");
        String uri = parcelable.toString();
        // shorten long urls; shorter ones throw and stay as they are
        try {
            // substring(0, 42) throws for a uri under 42 characters. A 60-character uri becomes
            // its first 42 characters plus "...", 45 in all.
            uri = uri.substring(0,42)+"...";
        }catch (Throwable t) {

        }
        // The localized message takes the uri as its format argument.
        message = String.format(message,uri);
        mMessageView.setText(message);
        return result;
    }

    @Override
    public Event leftEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityJumpAlert.this.dismiss();
            }
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure to start the activity is swallowed, and the alert is dismissed
                    // either way.
                    Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) getArguments().getParcelable("uri"));
                    mActivity.startActivity(intent);
                }catch (Throwable t) {

                }
                SecurityJumpAlert.this.dismiss();
            }
        });
    }

    @Override
    public int[] getLayoutParams() {
        // Both width and height are MATCH_PARENT, so the alert fills the screen.
        return new int[]{WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The replacement is built from this alert's stored uri, so its view is inflated for the
        // new configuration.
        if (getDialog() != null && getDialog().isShowing()) {
            dismiss();
            SecurityJumpAlert alert = new SecurityJumpAlert();
            alert.show(getFragmentManager(), (Uri) getArguments().getParcelable("uri"));
        }
    }

    public void show(FragmentManager manager, Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        setArguments(args);
        // The arguments are replaced on every call, but the alert is shown only when no dialog is
        // already showing.
        if (getDialog() == null || !getDialog().isShowing()) {
            super.show(manager, "SecurityJumpAlert");
        }
    }
}
