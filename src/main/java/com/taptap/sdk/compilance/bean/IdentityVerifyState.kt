package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer to the token exchange; verifyState is "pass", "waiting" or another state.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("access_token")
    val accessToken: String = "",
    @SerialName("age_limit")
    val ageLimit: Int = -1,
    @SerialName("verify_state")
    val verifyState: String = ""
)
