/*
 * Builds a dialog frame in code: a white vertical layout takes the subclass's content view, and
 * below it a row of two buttons made from leftEvent and rightEvent. Subclasses supply the content,
 * the button texts and listeners, and the window size. The base class wires them together in
 * onViewCreated and applies the size in onStart, once the dialog window exists.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taptap.sdk.moment.legacy.utils.Utils;

/**
 * An alert frame: the subclass's content view above a left and a right button, in a window of the
 * subclass's size.
 */
public abstract class AbstractAlertDialog extends DialogFragment {

    /**
     * Set in onAttach only when the fragment is attached to an activity; the buttons use it as
     * their context and for dp conversion.
     */
    protected Activity mActivity;

    public abstract View getContentView();

    public abstract Event leftEvent();

    public abstract Event rightEvent();

    /**
     * The window's width and height.
     */
    public abstract int[] getLayoutParams();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * The frame that the content goes into.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // A window feature has to be requested before the dialog gets its content, and the
            // content is set after onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        LinearLayout frame = new LinearLayout(inflater.getContext());
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(Color.WHITE);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout frame = (LinearLayout) view;
        // getContentView is read here, after onCreateView has run, so a subclass may create its
        // content there.
        frame.addView(getContentView());
        LinearLayout buttons = new LinearLayout(view.getContext());
        buttons.addView(button(leftEvent(), Color.DKGRAY));
        buttons.addView(button(rightEvent(), Color.rgb(0x0B, 0x7A, 0x80)));
        frame.addView(buttons);
    }

    private TextView button(Event event, int color) {
        TextView button = new TextView(mActivity);
        button.setText(event.text);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        int padding = Utils.dip2px(mActivity, 12);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(event.listener);
        // A width of 0 with weight 1 makes the two buttons share the row equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Two entries are read, width at index 0 and height at index 1, each either pixels or a
        // LayoutParams constant.
        int[] size = getLayoutParams();
        // getDialog is null when the fragment is shown as an ordinary fragment, and then no size
        // is set.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(size[0], size[1]);
        }
    }

    public static class Event {
        final String text;
        final View.OnClickListener listener;

        public Event(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
