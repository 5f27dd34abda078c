/*
 * Data record of form, icon and name resource ids plus a changeable PaymentType.
 */
package com.pellano.besticky.utilities

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pellano.besticky.PaymentType

data class ShapeInfo(
    @StringRes val formResId: Int,
    @DrawableRes val iconResId: Int,
    @StringRes val nameResId: Int,
    var paymentType: PaymentType
)
