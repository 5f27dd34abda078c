/*
 * Holds a privately settable sale flag, off by default, and a fixed product ID.
 */
package com.pellano.besticky.ui.shop

class SaleEntity {
    var enable: Boolean = false
        private set
    val productId: String = "com.besticky.internal.14_99"

    override fun toString(): String {
        return "SaleEntity(enable=$enable, productId='$productId')"
    }
}
