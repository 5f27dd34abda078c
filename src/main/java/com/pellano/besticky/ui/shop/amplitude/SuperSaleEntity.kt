package com.pellano.besticky.ui.shop.amplitude

class SuperSaleEntity {
    val productId = "com.besticky.internal.14_99"
    val secondaryProductId = "com.besticky.wt.1year3trial.36.99"
    /**
     * Starts false and can only change inside this class.
     */
    var enabled = false
        private set

    override fun toString(): String {
        return "SaleEntity(enable=$enabled, productId='$productId')"
    }
}
