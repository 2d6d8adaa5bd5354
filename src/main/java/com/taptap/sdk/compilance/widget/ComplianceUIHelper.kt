/*
 * Keeps at most one loading dialog for the compliance screens, shows short toasts and reads the
 * screen size. showLoading dismisses any earlier loading dialog first, and dismissLoading does
 * nothing when none is shown.
 */
package com.taptap.sdk.compilance.widget

import android.app.Activity
import android.widget.Toast
import com.taptap.sdk.compilance.widget.dialog.ComplianceLoadingDialog

internal object ComplianceUIHelper {
    private var loadingDialog: ComplianceLoadingDialog? = null

    /** Shows the loading at once, so that a dismiss right after it finds it showing. */
    fun showLoading(activity: Activity) {
        dismissLoading()
        loadingDialog = ComplianceLoadingDialog().also {
            it.show(activity.fragmentManager, "ComplianceLoadingDialog")
            // Commits the show immediately; like all FragmentManager transactions, this must run
            // on the main thread.
            activity.fragmentManager.executePendingTransactions()
        }
    }

    fun dismissLoading() {
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = null
    }

    fun showToast(activity: Activity, text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A null activity, resources or display metrics gives 0, and so does getScreenHeight below.
 */
fun getScreenWidth(activity: Activity?): Int = activity?.resources?.displayMetrics?.widthPixels ?: 0

fun getScreenHeight(activity: Activity?): Int = activity?.resources?.displayMetrics?.heightPixels ?: 0
