/*
 * Stand-in for the SDK kit's localization (outside code): strings from the application's
 * resources.
 */
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit

object TapLocalizeUtil {
    @JvmStatic
    fun getLocalizedString(resId: Int): String = TapTapKit.context.getString(resId)
}
