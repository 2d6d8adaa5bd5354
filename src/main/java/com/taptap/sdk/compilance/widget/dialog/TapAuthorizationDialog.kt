/*
 * Shows a dialog that asks the user to authorize real-name verification through TapTap, and sends
 * each outcome to a ComplianceAuthorizationCallback. newInstance puts the two flags into the
 * arguments bundle, and handleArgumentsData reads them back. initView binds the views, wires the
 * buttons and the WebView touch handling, and fills the title, HTML body and button labels from
 * the real-name config. The agree button turns itself off and starts the asynchronous TapTap check
 * in authorizeFromTapTap, whose results either dismiss the dialog or turn the button back on.
 * onDestroy destroys the WebView.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.api.TapAuthorizationApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

/**
 * TapTap 授权验证
 */
class TapAuthorizationDialog : AbsDialogFragment() {

    companion object {

        /**
         * Only the two flags go into the arguments; the callback is set straight on the field, so
         * only this instance carries it.
         */
        fun newInstance(
            isTapUser: Boolean,
            useManual: Boolean,
            callback: ComplianceAuthorizationCallback? = null
        ): TapAuthorizationDialog {
            return TapAuthorizationDialog().apply {
                arguments = Bundle().apply {
                    // These keys must match the ones read in handleArgumentsData.
                    putBoolean("key_is_tap_user", isTapUser)
                    putBoolean("key_use_manual", useManual)
                }
                authorizationCallback = callback
            }
        }
    }

    override fun getLayoutResId() = R.layout.compliance_dialog_tap_authorization

    private var rootContainer: ScrollView? = null
    private var tvTitle: TextView? = null
    private var ivClose: ImageView? = null
    private var webContent: WebView? = null
    private var tvAgreeUseButton: TextView? = null
    private var tvDisagreeUseButton: TextView? = null

    //是否是TapTap用户，若不是，则需要根据 useManual 的值来判断是否展示手动弹框
    private var isTapUser = false

    //是否可以手动填写身份信息
    private var useManual = false

    /**
     * Every use is a safe call, so without a callback the buttons still dismiss the dialog but
     * report nothing.
     */
    private var authorizationCallback: ComplianceAuthorizationCallback? = null

    override fun initView(view: View?) {
        if (view == null) return

        // This holds the root only when the inflated root is a ScrollView; otherwise it is null
        // and the touch logic treats its scroll checks as unknown.
        rootContainer = view as? ScrollView
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        webContent = view.findViewById(R.id.web_content)
        tvAgreeUseButton = view.findViewById(R.id.tv_agree_use_button)
        tvDisagreeUseButton = view.findViewById(R.id.tv_disagree_use_button)

        ivClose?.visible()

        ivClose?.setOnClickListener {
            authorizationCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        }
        tvAgreeUseButton?.setOnClickListener {
            // Turning clickability off before the asynchronous check stops repeated taps from
            // starting a second request. Only onFail and onCancel turn it back on.
            setAgreeClickable(false)
            authorizeFromTapTap()
        }
        tvDisagreeUseButton?.setOnClickListener {
            // This passes false, while the TapTap fallback in authorizeFromTapTap passes true, so
            // the callback can tell the two routes apart.
            authorizationCallback?.goToRealNameManual(false)
            dismissAllowingStateLoss()
        }

        // 协调 WebView 与外层 ScrollView 的滑动事件
        webContent?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE && event.historySize > 0) {
                var toDown = event.getHistoricalY(event.historySize - 1) >
                        event.getHistoricalY(0)
                // A finger moving down scrolls the content up (-1); moving up scrolls it down (1).
                val canWebScrollUp = webContent?.canScrollVertically(if (toDown) -1 else 1)
                val canScrollUp = rootContainer?.canScrollVertically(if (toDown) -1 else 1)

                // If the finger moves down and either view is at its top, the WebView keeps the
                // gesture only while its own scrollY is not 0. With web scrollY 0, it requests
                // false, so the outer ScrollView may take over.
                if (toDown && (webContent?.scrollY == 0 || rootContainer!!.scrollY == 0)) {
                    webContent?.requestDisallowInterceptTouchEvent(webContent?.scrollY != 0)
                    return@setOnTouchListener false
                }

                // Otherwise the WebView keeps the gesture if it can still scroll that way or the
                // outer view cannot. For example, if the web view can't scroll but the outer view
                // can, this gives false and the outer view scrolls.
                webContent?.requestDisallowInterceptTouchEvent(
                    canWebScrollUp == true || canScrollUp != true
                )
            }
            // Returning false on every path lets the WebView go on handling the event itself.
            return@setOnTouchListener false
        }

        // With no config or no tapAuth text, the return below leaves the layout defaults in place
        // and also skips hiding the disagree button.
        val text = TapComplianceSettings.getRealNameConfig()?.realNameText?.tapAuth

        logInfo("authorization web content: prompt=$text")

        text ?: return

        tvTitle?.text = text.title

        // A null description loads an empty page, with the HTML given inline and a null base URL.
        val content = text.description ?: ""
        logInfo("authorization web content: $content")
        webContent?.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)

        tvAgreeUseButton?.text = text.positiveButtonText
        tvDisagreeUseButton?.text = text.negativeButtonText

        //若不是手动实名认证，则隐藏不同意按钮
        if (!isManualIdentify()) {
            tvDisagreeUseButton?.gone()
        }
    }

    //从TapTap SDK拉取验证信息
    private fun authorizeFromTapTap() {
        TapAuthorizationApi.checkAuthorizationFromTapTap(activity, object :
            TapAuthorizationCallback {
            // Success passes the verified state on and closes the dialog.
            override fun onSuccess(identifyState: IdentityVerifyState) {
                authorizationCallback?.onRealNameSuccess(identifyState)
                dismissAllowingStateLoss()
            }

            override fun goToRealNameManual() {
                authorizationCallback?.goToRealNameManual(true)
                dismissAllowingStateLoss()
            }

            // Failure and cancel keep the dialog open and re-enable the agree button so the user
            // can try again.
            override fun onFail(throwable: Throwable) {
                setAgreeClickable(true)
            }

            override fun onCancel() {
                setAgreeClickable(true)
            }

            // This is forwarded without dismissing, and the agree button stays unclickable.
            override fun goToUnderReview() {
                authorizationCallback?.goToUnderReview()
            }
        })
    }

    override fun handleArgumentsData(bundle: Bundle) {
        //是否TapTap用户
        isTapUser = bundle.getBoolean("key_is_tap_user")
        //是否可以选择手动填写
        useManual = bundle.getBoolean("key_use_manual")
    }

    //是否是手动实名认证
    private fun isManualIdentify() = !isTapUser && useManual

    private fun setAgreeClickable(enable: Boolean) {
        tvAgreeUseButton?.isClickable = enable
    }

    override fun onDestroy() {
        super.onDestroy()

        // The WebView is destroyed after super.onDestroy and set to null. Any error is printed
        // instead of thrown.
        try {
            webContent?.destroy()
            webContent = null
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
