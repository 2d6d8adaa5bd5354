/*
 * Shows a loading dialog that covers the whole screen with a transparent background. It cannot be
 * cancelled by back or by touch. onCreateView inflates the loading layout, and onViewCreated loads
 * an animation and starts it on the image view. onStart makes the window full-screen and
 * transparent. mAnimation is shared between onViewCreated and both dismiss paths, which cancel it
 * and clear it once the dialog is gone.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.extensions.fixHoloThemeIssue
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.kit.internal.extensions.visible

internal class ComplianceLoadingDialog : BaseDialogFragment() {

    /**
     * Set in onViewCreated and cleared on either dismiss path; null before the view exists and
     * after dismissal.
     */
    private var mAnimation: Animation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If dialog is still null at this point the block is skipped; onStart sets FLAG_FULLSCREEN
        // again either way.
        dialog?.window?.also { window ->
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.decorView.setPadding(0, 0, 0, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.compliance_loading_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.apply {
            val iv = findViewById<ImageView>(R.id.iv_toast_loading)
            val fl = findViewById<FrameLayout>(R.id.fl_toast_loading)
            fl.visible()
            // LinearInterpolator keeps the animation at a constant rate, with no easing in or out.
            mAnimation = AnimationUtils.loadAnimation(activity, R.anim.compliance_anim_loading)
            mAnimation?.interpolator = LinearInterpolator()
            iv.setImageResource(R.drawable.compliance_loading)
            iv.startAnimation(mAnimation)
        }
    }

    override fun onStart() {
        super.onStart()
        // From here on dialog is used without a null check, so onStart expects the dialog to
        // already exist.
        dialog?.fixHoloThemeIssue()
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // lp is the window's own attributes object edited in place to MATCH_PARENT; it only takes
        // effect once it is assigned back to the window below.
        val lp = dialog.window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (dialog != null && dialog.window != null) {
            val window = dialog.window
            val decorView = window?.decorView
            // The cutout mode field exists only from API 28, so older devices skip it and keep the
            // default cutout handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window?.attributes = lp
            }
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Writing lp back applies the full-screen size on every API level, not only where the
        // cutout branch already did.
        dialog.window?.attributes = lp
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * The animation is cancelled and released only after super.dismiss returns; a Throwable from
     * either step is logged rather than thrown.
     */
    override fun dismiss() {
        try {
            super.dismiss()
            mAnimation?.cancel()
            mAnimation = null
        } catch (e: Throwable) {
            logError(e.message ?: "", e)
        }
    }

    /**
     * Same cleanup as dismiss, for callers that may dismiss after the host state has been saved.
     */
    override fun dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss()
            mAnimation?.cancel()
            mAnimation = null
        } catch (e: Throwable) {
            logError(e.message ?: "", e)
        }
    }

}
