/*
 * Holds either a live Purchase or a PurchaseHistoryRecord and reads time, sku and renewal from
 * whichever is present, preferring the purchase. Missing data falls back to defaults: time 0, an
 * empty sku and no auto-renewal, so callers never handle null.
 */
package com.pellano.besticky.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord

internal class InternalPurchaseRecord(
    @JvmField val purchase: Purchase?,
    @JvmField val historyRecord: PurchaseHistoryRecord?
) {

    constructor(purchase: Purchase) : this(purchase, null)

    constructor(historyRecord: PurchaseHistoryRecord) : this(null, historyRecord)

    val purchaseTime: Long
        get() {
            if (purchase != null) {
                return purchase.purchaseTime
            }
            return if (historyRecord != null) historyRecord.purchaseTime else 0
        }

    fun getSku(): String {
        // Only the first sku of a record is used.
        var sku = if (purchase == null || purchase.skus == null) null else purchase.skus[0]
        if (sku == null) {
            sku = if (historyRecord == null || historyRecord.skus == null) null else historyRecord.skus[0]
            if (sku == null) sku = ""
        }
        return sku
    }

    val isAutoRenewing: Boolean
        get() = if (purchase != null) purchase.isAutoRenewing else false
}
