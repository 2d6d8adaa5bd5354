/*
 * Stand-in for the sign-in service (outside code): it knows only the account that a caller signed
 * in on this device, and hands out that account's access token unless a caller set the player's
 * decline.
 */
package com.taptap.sdk.login

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/** What the token exchange sends to the server. */
class AccessToken(val kid: String, val macKey: String)

class TapTapAccount(val openId: String, val accessToken: AccessToken)

object TapTapLogin {
    @Volatile
    private var account: TapTapAccount? = null

    /** Signs [account] in on this device; null signs out. */
    fun signIn(account: TapTapAccount?) {
        this.account = account
    }

    /** Whether the player declines to hand the account on; only a caller sets it. */
    @Volatile
    var declined = false

    fun getCurrentAccount(): TapTapAccount? = account

    fun authorize(callback: TapTapCallback<AccessToken>) {
        val current = account
        when {
            declined -> callback.onCancel()
            current == null -> callback.onFail(TapTapException(-1, "no account signed in"))
            else -> callback.onSuccess(current.accessToken)
        }
    }
}
