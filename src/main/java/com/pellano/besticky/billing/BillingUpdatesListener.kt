package com.pellano.besticky.billing

interface BillingUpdatesListener {

    /**
     * Оплата прошла
     */
    fun onBillingSuccess(sku_id: String, order_id: String)

    /**
     * Статус об ошибке. При этом оплата не прошла
     */
    fun onBillingError(responseCode: Int)

    fun onBillingCancel()
}
