/*
 * Base for compliance dialogs: a subclass supplies a layout id, reads its arguments and binds its
 * views, while this class removes the title bar, sizes the window and guards show and dismiss.
 * onCreateDialog runs first and requests no title, then onCreateView passes the arguments to
 * handleArgumentsData, inflates the layout and hands the root to initView. onStart then caps the
 * window at 335 by 320 (through toPx) or the screen size, whichever is smaller.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.Dialog
import android.app.FragmentManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.taptap.sdk.compilance.extensions.hideNavBar
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.compilance.widget.getScreenHeight
import com.taptap.sdk.compilance.widget.getScreenWidth
import com.taptap.sdk.kit.internal.extensions.toPx
import kotlin.math.min

abstract class AbsDialogFragment : BaseDialogFragment() {

    abstract fun getLayoutResId(): Int

    abstract fun initView(view: View?)

    /**
     * Called with the non-null arguments before inflation, so state read here is ready when
     * initView runs.
     */
    abstract fun handleArgumentsData(bundle: Bundle)

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.apply {
            setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        // With no arguments there is nothing to show, so the dialog dismisses itself and returns
        // no view.
        if (arguments == null) {
            dismissAllowingStateLoss()
            return null
        }
        arguments?.let {
            handleArgumentsData(it)
        }
        // If inflater is null, nothing is inflated, initView is not called and null is returned.
        return inflater?.inflate(getLayoutResId(), container, false)?.also { initView(it) }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { win ->
            val lp = win.attributes
            // Cutout mode exists only from API 28; it lets the window extend into short-edge
            // cutouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                win.attributes = lp
            }
            win.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val maxWidth = 335f.toPx()
            // On a narrow screen the screen width wins, so the dialog fills the screen instead of
            // overflowing; height follows the same rule with 320.
            lp.width = min(maxWidth, getScreenWidth(activity))
            val maxHeight = 320f.toPx()
            lp.height = min(maxHeight, getScreenHeight(activity))
            // Attributes are set again after sizing, because lp was written back only in the API
            // 28 branch.
            win.attributes = lp
            win.hideNavBar()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // A window feature must be requested before content is set, so it is done as the
            // dialog is created.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }


    /**
     * Any Throwable from dismissing is logged and swallowed, so callers never see a dismiss
     * failure.
     */
    override fun dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss()
        } catch (e: Throwable) {
            logError("dismissAllowingStateLoss with error", e)
        }
    }

    /**
     * Failures when showing are logged and swallowed in the same way as failures when dismissing.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Throwable) {
            logError("", e)
        }
    }
}
