/*
 * Shows a list of text items in a dialog pinned to the bottom at full width. newInstance puts the
 * items in the arguments and keeps the listener in a field. Each item's click reports its index
 * and text, then dismisses the sheet. The most recently started sheet is tracked through a static
 * weak reference, so dismissWhenShow can close it from anywhere.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.DialogFragment;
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

import java.lang.ref.WeakReference;

/**
 * A list of items at the bottom of the screen; a tap reports the item and closes the sheet.
 */
public class BottomSheet extends DialogFragment {
    public static final String TAG = "BottomSheet";

    /**
     * Set in every onStart, so it points at the latest started sheet; being weak, it does not keep
     * a dismissed sheet from being collected.
     */
    private static WeakReference<BottomSheet> showing;

    /**
     * Kept outside the arguments, so any instance not made by newInstance has no listener and its
     * clicks only dismiss.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(int pos, String tag);
    }

    public static BottomSheet newInstance(OnItemClickListener listener, String... items) {
        BottomSheet sheet = new BottomSheet();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        sheet.setArguments(args);
        sheet.listener = listener;
        return sheet;
    }

    /**
     * Dismisses the sheet that is showing, if any.
     */
    public static void dismissWhenShow() {
        BottomSheet sheet = showing == null ? null : showing.get();
        if (sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing()) {
            // Allows state loss, so it still works after the activity has saved its state.
            sheet.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        String[] items = getArguments().getStringArray("items");
        int padding = Utils.dip2px(inflater.getContext(), 16);
        for (int i = 0; i < items.length; i++) {
            // Captured per item, so tapping the second of ("Save", "Cancel") gives onClick(1,
            // "Cancel").
            final int pos = i;
            TextView item = new TextView(inflater.getContext());
            item.setText(items[i]);
            item.setTextColor(Color.BLACK);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(pos, items[pos]);
                }
                dismissAllowingStateLoss();
            });
            list.addView(item);
        }
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        showing = new WeakReference<>(this);
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // Set in onStart because the dialog window exists by then.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
