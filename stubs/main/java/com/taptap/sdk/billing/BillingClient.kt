/*
 * Stand-in for the store's billing service (outside code): nothing is ever paid here, so it
 * reports no purchase of its own; only a test's own call to deliverPurchase feeds one.
 */
package com.taptap.sdk.billing

class Purchase(val productId: String, val orderId: String, val price: Double, val currency: String)

object BillingClient {
    @Volatile
    var purchasesListener: ((Purchase) -> Unit)? = null

    fun deliverPurchase(purchase: Purchase) {
        purchasesListener?.invoke(purchase)
    }
}
