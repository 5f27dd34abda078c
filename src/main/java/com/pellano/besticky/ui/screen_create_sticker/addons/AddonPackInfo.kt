/*
 * Holds an add-on pack's icon and name resources, payment type and add-on strings.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import com.pellano.besticky.PaymentType

data class AddonPackInfo(
    val iconResId: Int,
    val nameResId: Int,
    var paymentType: PaymentType,
    val addons: Array<String>
)
