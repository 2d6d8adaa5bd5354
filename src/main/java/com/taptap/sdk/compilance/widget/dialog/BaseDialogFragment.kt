package com.taptap.sdk.compilance.widget.dialog

import android.app.DialogFragment

/**
 * Base of the SDK's dialogs.
 */
abstract class BaseDialogFragment : DialogFragment()
