/*
 * Sets or clears BillingClient's single purchases listener. While it is set, each purchase becomes
 * an iap_purchase track event marked automatic.
 */
package com.taptap.sdk.db.event.iap

import com.taptap.sdk.billing.BillingClient
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import org.json.JSONObject

/**
 * While on, each purchase that billing reports is logged as an automatic event.
 */
internal object InAppPurchaseManager {
    fun setEnableAutoLogging(enable: Boolean) {
        // Passing false assigns null, which also removes any listener set elsewhere on
        // BillingClient.
        BillingClient.purchasesListener = if (!enable) null else { purchase ->
            val properties = JSONObject()
                .put("product_id", purchase.productId)
                .put("order_id", purchase.orderId)
                .put("amount", purchase.price)
                .put("currency", purchase.currency)
            TapEventLogger.logEventInner(TapEventType.TRACK, "iap_purchase", true, properties)
        }
    }
}
