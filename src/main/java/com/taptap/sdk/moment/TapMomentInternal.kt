/*
 * Keeps the client id and region for the moment part; until init runs, the getters return an empty
 * id and region 0.
 */
package com.taptap.sdk.moment

/**
 * The client id and region that TapTapSdk.init gives the moment part.
 */
object TapMomentInternal {
    private var clientId = ""
    private var regionType = 0

    internal fun init(clientId: String, regionType: Int) {
        this.clientId = clientId
        this.regionType = regionType
    }

    fun getClientId(): String = clientId

    fun getRegionType(): Int = regionType
}
