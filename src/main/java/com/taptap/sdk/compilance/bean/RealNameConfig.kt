/*
 * Maps the server's real-name texts: one prompt for authorizing through TapTap and one for a
 * verification under review. Each prompt has a title, a description and two button labels. Every
 * field is null when it is absent.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealNameConfig(@SerialName("realname_text") val realNameText: RealNameText? = null)

@Serializable
data class RealNameText(
    @SerialName("tap_auth")
    val tapAuth: Prompt? = null,
    @SerialName("auth_waiting")
    val authWaiting: Prompt? = null
)

@Serializable
data class Prompt(
    val title: String? = null,
    val description: String? = null,
    @SerialName("negative_button_text")
    val negativeButtonText: String? = null,
    @SerialName("positive_button_text")
    val positiveButtonText: String? = null
)
