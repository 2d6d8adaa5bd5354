/*
 * Keeps the current user and that user's anti-addiction config as process-wide singleton state,
 * which PlayLogModel reads on each play check. holidaySet mirrors the holiday list of the config's
 * local time range and is refreshed only by updateUserAntiConfig.
 */
package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal

internal object UserModel {

    private var currentUser: UserInfo? = null
    private var currentUserAntiConfig : UserAntiConfig? = null


    val holidaySet = HashSet<String>()

    fun getCurrentUser(): UserInfo? {
        return currentUser
    }

    fun getCurrentUserAntiConfig(): UserAntiConfig? {
        return currentUserAntiConfig
    }

    fun setCurrentUserAntiConfig(currentUserAntiConfig: UserAntiConfig?) {
        this.currentUserAntiConfig = currentUserAntiConfig
    }

    /**
     * Replaces the whole current user, taking the id from TapComplianceInternal and the age and
     * token from the verification state.
     */
    fun updateIdentifyState(state: IdentityVerifyState) {
        val accessToken = state.accessToken
        val ageLimit = state.ageLimit
        val userInfo =
            UserInfo(unionId = TapComplianceInternal.getUserId(), age = ageLimit, accessToken = accessToken)
        this.updateCurrentUserInfo(userInfo)
    }

    fun updateCurrentUserInfo(info: UserInfo) {
        currentUser = info
    }

    /**
     * A config without local data is ignored, leaving the previous config and holidays in place; a
     * config whose holiday list is missing still clears the set.
     */
    fun updateUserAntiConfig(antiConfig: UserAntiConfig) {
        val local = antiConfig.local ?: return
        holidaySet.clear()
        local.timeRange?.holidays?.let {
            holidaySet.addAll(it)
        }
        currentUserAntiConfig = antiConfig
    }

    /**
     * Clears only the user; the config and holidays stay until they are replaced.
     */
    fun unbindUser() {
        currentUser = null
    }
}
