/*
 * Holds the verified user and the seconds of play left. The monitor resets this value from the
 * server and counts it down.
 */
package com.taptap.sdk.compilance.bean

/**
 * The verified user; age is the age limit from the verification, -1 when unknown.
 */
internal data class UserInfo(val unionId: String, val age: Int, val accessToken: String) {
    @Volatile
    var remainTime = 0
        private set

    /**
     * An unknown age of -1 counts as a minor.
     */
    fun isAdult() = age >= 18

    fun resetRemainTime(seconds: Int) {
        remainTime = seconds
    }

    /** Counts [seconds] down from the time left. */
    fun updateRemainTime(seconds: Int) {
        remainTime -= seconds
    }
}
