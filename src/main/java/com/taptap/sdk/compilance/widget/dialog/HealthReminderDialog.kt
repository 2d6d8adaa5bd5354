/*
 * Shows an anti-addiction reminder dialog whose text and buttons depend on a numeric limit type.
 * newInstance packs the limit type and texts into the fragment arguments. handleArgumentsData
 * copies them back into fields, and it must run before initView, because initView reads those
 * fields to pick the prompt text, the button set and the confirm action. The switch-account button
 * calls TapComplianceInternal, while the confirm button ends the process or notifies the
 * HealthReminderCallback, depending on the type.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.bean.Prompt
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible
import kotlin.system.exitProcess

class HealthReminderDialog : AbsDialogFragment() {

    private var tvTitle: TextView? = null
    private var tvLimitTips: TextView? = null
    private var tvFunctionButton: TextView? = null
    private var tvSwitchAccountButton: TextView? = null

    private var currentLimitType = 0
    private var title: String = ""
    private var description: String = ""
    private var negativeButtonStr: String = ""
    private var positiveButtonStr: String = ""

    companion object {
        fun newInstance(
            limitType: Int = 0,
            title: String = "",
            description: String = "",
            positiveText: String = "",
            negativeText: String = "",
            reminderCallback: HealthReminderCallback? = null
        ): HealthReminderDialog {
            val instance = HealthReminderDialog()
            val bundle = Bundle().apply {
                putInt("key_limit_type", limitType)
                putString("key_title", title)
                putString("key_desc", description)
                putString("key_negative_button", negativeText)
                putString("key_positive_button", positiveText)
            }
            instance.arguments = bundle
            // The callback is kept only in this field, not in the arguments bundle.
            instance.reminderCallback = reminderCallback
            return instance
        }
    }

    private var reminderCallback: HealthReminderCallback? = null

    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_health_reminder
    }

    override fun initView(view: View?) {
        if (view == null) {
            return
        }
        tvTitle = view.findViewById(R.id.tv_title)
        tvLimitTips = view.findViewById(R.id.tv_limit_tips)
        tvSwitchAccountButton = view.findViewById(R.id.tv_switch_account_button)
        tvFunctionButton = view.findViewById(R.id.tv_function_button)

        // Lets long reminder text scroll inside its TextView instead of being cut off.
        tvLimitTips?.movementMethod = ScrollingMovementMethod.getInstance()

        tvSwitchAccountButton?.setOnClickListener {
            TapComplianceInternal.switchAccount()
            dismissAllowingStateLoss()
        }
        // The dialog is dismissed first, so every limit type closes it before its own action runs.
        tvFunctionButton?.setOnClickListener {
            dismissAllowingStateLoss()
            // 根据当前限制的类型，执行不同的操作
            when (currentLimitType) {
                // Types 1001 and 1003 finish every activity in the task and then end the process
                // with status 0, so nothing after these calls runs.
                1001,
                1003 -> {
                    // 退出游戏
                    activity?.finishAffinity()
                    exitProcess(0)
                }
                1002 -> {
                    reminderCallback?.checkPending()
                }
                1004 -> {
                    reminderCallback?.enterGame()
                }
                1005 -> {
                    dismissAllowingStateLoss()
                }
                else -> {
                }

            }
        }
        // Runs before the showSwitchAccount check so that the global setting can still hide a
        // button this method made visible, for example for type 1001.
        updateButtonView()

        // 没有开启切换账号选项则不显示按钮
        if (!TapComplianceInternal.showSwitchAccount) {
            gone(tvSwitchAccountButton)
        }
        // 如果“切换账号”按钮隐藏了，则把“确认按钮”的样式更改一下
        if (tvSwitchAccountButton?.visibility != View.VISIBLE) {
            tvFunctionButton?.setBackgroundResource(R.drawable.compliance_alert_positive_bg)
            tvFunctionButton?.setTextColor(Color.WHITE)
        }

        // For type 1002 the text comes from the real-name config instead of the arguments; if that
        // config or its text is null, prompt is null and the layout's default texts stay.
        val prompt  = if(currentLimitType == 1002){
            TapComplianceSettings.getRealNameConfig()?.realNameText?.authWaiting
        } else {
            Prompt(title,description, negativeButtonStr, positiveButtonStr)
        }

        prompt?.let {
            tvTitle?.text = it.title
            tvLimitTips?.text = Html.fromHtml(it.description)
            tvFunctionButton?.text = it.positiveButtonText
        }
    }

    override fun handleArgumentsData(bundle: Bundle) {
        // A missing key yields 0, which matches no branch, so confirm only dismisses and the
        // switch-account button follows the global setting.
        currentLimitType = bundle.getInt("key_limit_type")
        title = bundle.getString("key_title", "")
        description = bundle.getString("key_desc", "")
        negativeButtonStr = bundle.getString("key_negative_button", "")
        positiveButtonStr = bundle.getString("key_positive_button", "")
    }

    /**
     * 根据防沉迷限制的类型，来显示按钮
     */
    private fun updateButtonView() {
        visible(tvFunctionButton)
        when (currentLimitType) {
            // 1004、1005 类型不显示切换账号按钮
            1004, 1005 -> {
                gone(tvSwitchAccountButton)
            }
            else -> visible(tvSwitchAccountButton)
        }
    }
}
