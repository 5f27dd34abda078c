/*
 * Receives premium changes, which BillingManager posts on the main thread.
 */
package com.pellano.besticky.billing

import com.pellano.besticky.PaymentType

interface OnPremiumStateListener {
    fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean)
}
