/*
 * Holds an age-check response; an absent allow field deserializes as false.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

@Serializable
internal data class AgeCheckResult(val allow: Boolean = false)
