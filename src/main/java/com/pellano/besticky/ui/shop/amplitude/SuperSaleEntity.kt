/*
 * Holds two fixed product id strings and an enabled flag that Gson fills from the JSON key
 * RCKeys.enable, since the private setter blocks other code from changing it.
 */
package com.pellano.besticky.ui.shop.amplitude

import com.google.gson.annotations.SerializedName
import com.pellano.besticky.remote_config.RCKeys

class SuperSaleEntity {
    val productId = "com.besticky.internal.14_99"
    val secondaryProductId = "com.besticky.wt.1year3trial.36.99"
    @SerializedName(RCKeys.enable)
    var enabled = false
        private set

    override fun toString(): String {
        return "SaleEntity(enable=$enabled, productId='$productId')"
    }
}
