/*
 * Links the compliance flow to the login part. The token request is passed unchanged to
 * TapTapLogin.authorize, which alone decides success or failure.
 */
package com.taptap.sdk.compilance.model

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapLogin

internal object TapLoginModel {
    /** The access token of the account signed in on this device, or a failure without one. */
    fun getTapIdentifyToken(activity: Activity, callback: TapTapCallback<AccessToken>) {
        TapTapLogin.authorize(callback)
    }
}
